import javax.microedition.lcdui.AlertType;

/**
* Highlight alerts, through the MIDlet's Display.
*/
public final class Notifier {

    public static void vibrate() {
        vixer.display.vibrate(500);
    }

    public static void playSound() {
        AlertType.ALARM.playSound(vixer.display);
    }
}
