import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
* The MIDlet: shows the chat canvas and connects to the server in Settings.
*/
public final class vixer extends MIDlet {

    public static final int darkTheme = 1;
    public static Lang      lang = new Lang("/lang.txt");
    public static Display   display;
    private ChatCanvas      canvas;

    protected void startApp() {
        // Started again after a pause: everything is there already
        if (canvas != null) {
            return;
        }
        display = Display.getDisplay(this);
        canvas = new ChatCanvas(this);
        display.setCurrent(canvas);
        canvas.connection = new ServerConnection(canvas);
        canvas.connection.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
