/**
* What the server tells about itself.
*/
public final class ServerInfo {

    // The nick prefix chars and their mode letters, from PREFIX=(modes)chars in 005
    public static String prefixes = "@+";
    public static String prefixModes = "ov";

    /**
    * Read the PREFIX token of a 005 reply, e.g. PREFIX=(qaohv)~&@%+
    */
    public static void parsePrefix(String token) {
        int close = token.indexOf(')');
        if (token.startsWith("PREFIX=(") && close > 0) {
            prefixModes = token.substring(8, close);
            prefixes = token.substring(close + 1);
        }
    }

    /**
    * The status bit of the prefix at index p of prefixes (or of the mode
    * letter at index p of prefixModes), or 0 if p is -1.
    */
    public static char statusBit(int p) {
        return p < 0 ? 0 : (char)(1 << (prefixes.length() - 1 - p));
    }
}
