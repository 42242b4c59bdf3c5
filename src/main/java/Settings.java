import javax.microedition.lcdui.Font;

/**
* The user's settings, with plain defaults.
*/
public final class Settings {

    // How many lines each window keeps
    public static int       bufferLines = 200;
    public static boolean   timestamps = true;
    // 0: plain nicks, 1: nicks marked when selected, 2: nicks always marked
    public static int       nickStyle = 1;
    public static int       theme = 0;
    public static boolean   useColours = true;
    public static int       fontSize = Font.SIZE_SMALL;
    public static String    encoding = "UTF-8";
    // Separated by ';', %me% stands for the own nick
    public static String    highlightWords = "%me%";
    public static boolean   vibrateOnHighlight = true;
    public static boolean   soundOnHighlight = false;
    // The server to connect to
    public static String    server = "localhost";
    public static int       port = 6667;
    public static String    nick = "vixer";
}
