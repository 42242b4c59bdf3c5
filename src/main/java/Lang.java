import java.io.InputStream;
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
            InputStream in = getClass().getResourceAsStream(resource);
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    String text = line.toString().trim();
                    int i = text.indexOf('=');
                    if (i > 0) {
                        texts.put(text.substring(0, i), text.substring(i + 1));
                    }
                    line.setLength(0);
                } else {
                    line.append((char)c);
                }
            } while (c != -1);
            reader.close();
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
