import java.io.ByteArrayOutputStream;

import org.microemu.app.Headless;

/**
* Starts the MIDlet once on MicroEmulator's device, with a server port that
* refuses, and keeps what the connection sends.
*/
final class Phone {

    static ChatCanvas canvas;
    static final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    static synchronized ChatCanvas start() throws Exception {
        if (canvas == null) {
            // Nothing listens on port 1 of this machine
            Settings.port = 1;
            Settings.timestamps = false;
            Headless.main(new String[] {"--appclassloader", "system", "vixer"});
            for (int i = 0; i < 100 && !(vixer.display != null && vixer.display.getCurrent() instanceof ChatCanvas &&
                lastText(((ChatCanvas)vixer.display.getCurrent()).statusWindow).indexOf("failed") >= 0); i++) {
                Thread.sleep(100);
            }
            canvas = (ChatCanvas)vixer.display.getCurrent();
            canvas.connection.out = sent;
        }
        return canvas;
    }

    /**
    * The text of the window's last message, without its marks.
    */
    static String lastText(ChatWindow window) {
        window.scrollToEnd();
        return Utils.stripFormatting(Utils.unescape(window.selectionText(false, false)));
    }

    /**
    * What the connection sent since the last call.
    */
    static String takeSent() {
        String text = sent.toString();
        sent.reset();
        return text;
    }
}
