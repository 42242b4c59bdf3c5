import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Vector;

/**
* Text helpers for the windows and the connection.
*/
public final class Utils {

    // The 16 IRC colours as RGB
    private static final int[] colours = {
        0xffffff, 0x000000, 0x00007f, 0x009300, 0xff0000, 0x7f0000, 0x9c009c, 0xfc7f00,
        0xffff00, 0x00fc00, 0x009393, 0x00ffff, 0x0000fc, 0xff00ff, 0x7f7f7f, 0xd2d2d2
    };
    // The formatting tokens and the IRC codes they stand for
    private static final String tokens = "b\u0002i\u0016u\u001fc\u0003n\n";
    private static long lastAlert = 0;

    /**
    * Escape text so that it can't be read as a formatting token.
    */
    public static String escape(String text) {
        return replace(text, "%", "%%");
    }

    /**
    * The inverse of escape and of the tokens that selectionText writes:
    * %b% %i% %u% %c% %n% become IRC codes again and %% a single %.
    */
    public static String unescape(String text) {
        StringBuffer result = new StringBuffer();
        int length = text.length(), token;
        char ch;

        for (int i = 0; i < length; i++) {
            ch = text.charAt(i);
            token = ch == '%' && i + 2 < length && text.charAt(i + 2) == '%' ?
                tokens.indexOf(text.charAt(i + 1)) : -1;
            if (ch == '%' && i + 1 < length && text.charAt(i + 1) == '%') {
                result.append('%');
                i++;
            } else if (token >= 0 && token % 2 == 0) {
                result.append(tokens.charAt(token + 1));
                i += 2;
            } else if (ch != '\u0015') {
                // The nick start mark belongs to the window's buffer only
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
    * Split text at each delimiter.
    * @param skipEmpty whether empty tokens are left out
    */
    public static String[] split(String text, String delimiter, boolean skipEmpty) {
        Vector parts = new Vector();
        int start = 0, end;
        String part;

        do {
            end = text.indexOf(delimiter, start);
            part = text.substring(start, end < 0 ? text.length() : end);
            if (!skipEmpty || part.length() > 0) {
                parts.addElement(part);
            }
            start = end + delimiter.length();
        } while (end >= 0);
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static byte[] encode(String text, String encoding) {
        try {
            return text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /**
    * Decode UTF-8 bytes.
    * @param build whether to build the text, or only check the bytes
    * @throws UTFDataFormatException on a broken multi-byte sequence
    */
    public static String decode(byte[] data, boolean build) throws UTFDataFormatException {
        StringBuffer text = new StringBuffer(build ? data.length : 0);
        int i = 0, c, more;

        while (i < data.length) {
            c = data[i++] & 0xff;
            more = c < 0x80 ? 0 : c >= 0xf8 ? -1 : c >= 0xf0 ? 3 : c >= 0xe0 ? 2 : c >= 0xc0 ? 1 : -1;
            if (more < 0 || i + more > data.length) {
                throw new UTFDataFormatException();
            }
            if (more > 0) {
                c &= 0x7f >> (more + 1);
            }
            for (; more > 0; more--) {
                if ((data[i] & 0xc0) != 0x80) {
                    throw new UTFDataFormatException();
                }
                c = (c << 6) | (data[i++] & 0x3f);
            }
            if (!build) {
                continue;
            }
            if (c >= 0x10000) {
                text.append((char)(0xd7c0 + (c >> 10))).append((char)(0xdc00 | (c & 0x3ff)));
            } else {
                text.append((char)c);
            }
        }
        return build ? text.toString() : null;
    }

    /**
    * The time of day as hh:mm.
    */
    public static String timestamp() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
        return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
    }

    /**
    * Mark the nick of a message line (<nick> text, * nick text or -nick- text)
    * so that the window can show it in the nick style.
    */
    public static String formatLine(String text) {
        int start = text.startsWith("* ") ? 2 : text.startsWith("<") || text.startsWith("-") ? 1 : -1;
        int end = start == 2 ? text.indexOf(' ', 2) :
            start == 1 ? text.indexOf(text.charAt(0) == '<' ? '>' : '-', 1) : -1;

        if (end <= start) {
            return text;
        }
        return text.substring(0, start) + '\u0019' + text.substring(start, end) + '\u001a' + text.substring(end);
    }

    /**
    * The RGB value of an IRC colour.
    */
    public static int color(int index) {
        return colours[index & 0x0f];
    }

    public static String removeAll(String text, String[] parts) {
        for (int i = 0; i < parts.length; i++) {
            text = replace(text, parts[i], "");
        }
        return text;
    }

    public static String replace(String text, String from, String to) {
        StringBuffer result = new StringBuffer();
        int start = 0, end;

        while ((end = text.indexOf(from, start)) >= 0) {
            result.append(text.substring(start, end)).append(to);
            start = end + from.length();
        }
        return result.append(text.substring(start)).toString();
    }

    /**
    * Remove the IRC codes and the window's own marks from text.
    */
    public static String stripFormatting(String text) {
        StringBuffer result = new StringBuffer();
        int length = text.length(), digits;
        char ch;

        for (int i = 0; i < length; i++) {
            ch = text.charAt(i);
            if (ch == '\u0003') {
                // Skip the colour numbers: nn[,nn]
                for (digits = 0; digits < 2 && i + 1 < length && Character.isDigit(text.charAt(i + 1)); digits++) {
                    i++;
                }
                if (digits > 0 && i + 2 < length && text.charAt(i + 1) == ',' && Character.isDigit(text.charAt(i + 2))) {
                    i += i + 3 < length && Character.isDigit(text.charAt(i + 3)) ? 3 : 2;
                }
            } else if ("\u0002\u000f\u0015\u0016\u0017\u0018\u0019\u001a\u001f".indexOf(ch) < 0) {
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
    * Whether an alert may be given now: one every few seconds at most.
    */
    public static boolean canAlert() {
        long now = System.currentTimeMillis();
        if (now - lastAlert < 5000) {
            return false;
        }
        lastAlert = now;
        return true;
    }
}
