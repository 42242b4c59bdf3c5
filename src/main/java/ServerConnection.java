import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
* The connection to the IRC server in Settings: registers, answers PING and
* hands each server line to the window it belongs to.
*/
public final class ServerConnection implements Runnable {

    private ChatCanvas      canvas;
    public OutputStream     out;

    public ServerConnection(ChatCanvas canvas) {
        this.canvas = canvas;
    }

    public final void start() {
        new Thread(this).start();
    }

    public void run() {
        ChatWindow status = canvas.statusWindow;
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;

        try {
            status.addMessages(vixer.lang.get("Connecting", Settings.server + ":" + Settings.port, true));
            StreamConnection socket = (StreamConnection)Connector.open("socket://" + Settings.server + ":" + Settings.port);
            InputStream in = socket.openInputStream();
            out = socket.openOutputStream();
            send("NICK " + Settings.nick);
            send("USER " + Settings.nick + " 0 * :" + Settings.nick);
            while ((b = in.read()) != -1) {
                if (b == '\n') {
                    String text = new String(line.toByteArray(), Settings.encoding).trim();
                    line.reset();
                    try {
                        if (text.length() > 0) {
                            handle(text);
                        }
                    } catch (RuntimeException e) {
                        status.addMessages(vixer.lang.get("SystemError", text, true));
                    }
                } else {
                    line.write(b);
                }
            }
            status.addMessages(vixer.lang.get("Disconnected", null, true));
        } catch (IOException e) {
            status.addMessages(vixer.lang.get("ConnectFailed", e.getMessage() == null ? e.toString() : e.getMessage(), true));
        }
        out = null;
    }

    /**
    * Send a line to the server, if connected.
    */
    public final synchronized void send(String line) {
        try {
            if (out != null) {
                out.write(Utils.encode(line + "\r\n", Settings.encoding));
                out.flush();
            }
        } catch (IOException e) {
            // The reading thread tells of the lost connection
        }
    }

    /**
    * The words of p from index start on, joined by spaces.
    */
    private static String join(String[] p, int start) {
        String text = "";
        for (int i = start; i < p.length; i++) {
            text += (i > start ? " " : "") + p[i];
        }
        return text;
    }

    /**
    * Hand one server line to the window it belongs to.
    */
    public final void handle(String line) {
        String prefix = "", sender, command;
        ChatWindow window, status = canvas.statusWindow;
        int i;

        if (line.startsWith(":")) {
            i = line.indexOf(' ');
            prefix = line.substring(1, i);
            line = line.substring(i + 1);
        }
        // The words, then the trailing parameter after " :"
        i = line.indexOf(" :");
        String[] words = Utils.split(i < 0 ? line : line.substring(0, i), " ", true);
        String[] p = new String[words.length + (i < 0 ? 0 : 1)];
        System.arraycopy(words, 0, p, 0, words.length);
        if (i >= 0) {
            p[words.length] = line.substring(i + 2);
        }
        command = p[0].toUpperCase();
        sender = prefix.indexOf('!') < 0 ? prefix : prefix.substring(0, prefix.indexOf('!'));
        boolean own = sender.equalsIgnoreCase(canvas.nick), numeric = Character.isDigit(command.charAt(0));
        // The channel window the line names: numerics name it after the own nick
        window = p.length > 1 ? canvas.findWindow(p[numeric && p.length > 2 ? 2 : 1]) : null;
        if (window != null && window.getType() != 1) {
            window = null;
        }

        if (command.equals("PING")) {
            send("PONG :" + p[1]);
        } else if (command.equals("001")) {
            canvas.nick = p[1];
            status.addMessages(join(p, 2));
        } else if (command.equals("005")) {
            for (i = 2; i < p.length; i++) {
                ServerInfo.parsePrefix(p[i]);
            }
            status.addMessages(join(p, 2));
        } else if (command.equals("322")) {
            canvas.openWindow(vixer.lang.get("ChannelList", null, true), (char)4, false)
                .addMessages(p[2] + " [" + p[3] + "] " + (p.length > 4 ? p[4] : ""));
        } else if (command.equals("353") && (window = canvas.findWindow(p[3])) != null) {
            // Each name may start with status prefixes
            String[] names = Utils.split(p[4], " ", true);
            for (int n = 0; n < names.length; n++) {
                char bits = 0;
                for (i = 0; i < names[n].length() - 1 && ServerInfo.prefixes.indexOf(names[n].charAt(i)) >= 0; i++) {
                    bits |= ServerInfo.statusBit(ServerInfo.prefixes.indexOf(names[n].charAt(i)));
                }
                if (!window.hasName(names[n].substring(i))) {
                    window.addName(bits, names[n].substring(i));
                }
            }
        } else if (command.equals("366") && window != null) {
            window.showNames();
        } else if (command.equals("324") && window != null) {
            window.modeLine = p[3] + " " + join(p, 4);
            canvas.repaint();
        } else if (command.equals("332") && window != null) {
            window.topic = p[3];
            window.addMessages(vixer.lang.get("TopicIs", p[3], true));
        } else if (command.equals("367") && window != null) {
            window.addBan(p[3], p.length > 4 ? p[4] : "");
        } else if (command.equals("348") && window != null) {
            window.addExcept(p[3], p.length > 4 ? p[4] : "");
        } else if (command.equals("JOIN") && own) {
            canvas.openWindow(p[1], (char)1, true);
            send("MODE " + p[1]);
            send("MODE " + p[1] + " +b");
            send("MODE " + p[1] + " +e");
        } else if (command.equals("JOIN") && window != null) {
            if (!window.hasName(sender)) {
                window.addName((char)0, sender);
            }
            window.addMessages(vixer.lang.get("Joined", sender, true));
        } else if ((command.equals("PART") || command.equals("KICK")) && window != null) {
            String gone = command.equals("KICK") ? p[2] : sender;
            if (gone.equalsIgnoreCase(canvas.nick)) {
                window.clearLists();
                window.updateCountLabel();
            } else {
                window.removeName(gone);
            }
            window.addMessages(command.equals("KICK") ?
                vixer.lang.get("Kicked", gone, true) + " " + sender + " (" + (p.length > 3 ? p[3] : "") + ")" :
                vixer.lang.get("Parted", gone, true));
        } else if (command.equals("QUIT") || command.equals("NICK")) {
            if (own && command.equals("NICK")) {
                canvas.nick = p[1];
            }
            for (i = 0; i < canvas.windows.size(); i++) {
                window = (ChatWindow)canvas.windows.elementAt(i);
                if (window.getType() == 1 && window.hasName(sender)) {
                    if (command.equals("QUIT")) {
                        window.removeName(sender);
                        window.addMessages(vixer.lang.get("Quit", sender, true) + (p.length > 1 ? " (" + p[1] + ")" : ""));
                    } else {
                        window.changeName(sender, p[1]);
                        window.addMessages(vixer.lang.get("NickChange", sender, true) + " " + p[1]);
                    }
                }
            }
        } else if (command.equals("MODE") && window != null) {
            handleMode(window, sender, p);
        } else if (command.equals("TOPIC") && window != null) {
            window.topic = p[2];
            window.addMessages(vixer.lang.get("Topic", sender, true) + " " + p[2]);
        } else if ((command.equals("PRIVMSG") || command.equals("NOTICE")) && prefix.indexOf('!') > 0) {
            String text = p[2];
            if (text.startsWith("\u0001ACTION ")) {
                text = "* " + sender + " " + text.substring(8, text.length() - (text.endsWith("\u0001") ? 1 : 0));
            } else {
                text = (command.equals("PRIVMSG") ? "<" + sender + "> " : "-" + sender + "- ") + text;
            }
            // To the own nick: a query window for the sender
            if (p[1].equalsIgnoreCase(canvas.nick)) {
                window = canvas.openWindow(sender, (char)2, false);
            } else if (window == null) {
                window = status;
            }
            window.addMessage(text, window.checkHighlight(p[2]));
        } else {
            status.addMessages(join(p, numeric || command.equals("NOTICE") ? 2 : 0));
        }
    }

    /**
    * A channel MODE: prefix modes set or clear the name's bit, +b and +e
    * fill the lists, other -x leave the mode line and other +x ask again.
    */
    private void handleMode(ChatWindow window, String sender, String[] p) {
        boolean set = true, asked = false;
        int arg = 3, m;
        String flags = p[2], param;

        for (int i = 0; i < flags.length(); i++) {
            char c = flags.charAt(i);
            if (c == '+' || c == '-') {
                set = c == '+';
                continue;
            }
            m = ServerInfo.prefixModes.indexOf(c);
            param = (m >= 0 || "beIk".indexOf(c) >= 0 || (c == 'l' && set)) && arg < p.length ? p[arg++] : null;
            if (m >= 0) {
                window.setNameFlag(ServerInfo.statusBit(m), param, set);
            } else if (c == 'b' || c == 'e') {
                if (set && c == 'b') {
                    window.addBan(param, sender);
                } else if (set) {
                    window.addExcept(param, sender);
                }
            } else if (!set) {
                window.removeModeFlag(c);
            } else if (!asked) {
                send("MODE " + window.windowName);
                asked = true;
            }
        }
        window.addMessages(vixer.lang.get("Mode", sender, true) + " " + join(p, 2));
    }
}
