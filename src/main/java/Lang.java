import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
* The user-visible texts, read from the strings file /lang.txt in the jar.
* Each line is Key=Text; %s in the text marks where the argument goes.
*/
public final class Lang {

    private Hashtable texts = new Hashtable();

    public Lang(String resource) {
        try {
            Reader reader = new InputStreamReader(getClass().getResourceAsStream(resource), "UTF-8");
            StringBuffer file = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                file.append((char)c);
            }
            reader.close();
            String[] lines = Utils.split(file.toString(), "\n", true);
            for (int i = 0; i < lines.length; i++) {
                String text = lines[i].trim();
                int mark = text.indexOf('=');
                if (mark > 0) {
                    texts.put(text.substring(0, mark), text.substring(mark + 1));
                }
            }
        } catch (Exception e) {
            // Without the file every key stands for itself
        }
    }

    /**
    * Returns the text of key with arg put in at its place mark.
    * @param orKey whether a missing key gives the key itself (else null)
    */
    public final String get(String key, String arg, boolean orKey) {
        String text = (String)texts.get(key);
        if (text == null) {
            return orKey ? key : null;
        }
        return arg == null ? text : Utils.replace(text, "%s", arg);
    }
}
