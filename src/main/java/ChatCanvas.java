/*
 * Draws a tab bar with one tab per chat window, a header line for the current window, and then the
 * current window's own contents. It routes keys, taps and menu commands to scrolling, window
 * switching and the text-entry and list screens. User text goes out through the connection. The
 * static layout fields are recomputed by layout() on construction and on every size change. The
 * window list, tabCount and currentWindow are kept in step by openWindow, showWindow and the close
 * command. The connection field is never set here, so it must be assigned before send, close or
 * exit can run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
* The screen: a tab bar with a tab a window, a header with the current
* window's name, user count, modes and topic, then the current window.
*/
public final class ChatCanvas extends Canvas implements CommandListener {

    // Layout, set from the screen and the font
    public static int       screenWidth, viewWidth, margin = 2, lineHeight;
    /**
     * Pixel geometry of the text area below the two top lines; visibleLines and pageSize are
     * counted in whole lines.
     */
    public static int       tabBarTop, textTop, textHeight, visibleLines, tailOffset, pageSize;
    public static Font      font;
    public static boolean   showTouchAreas;
    public static final String previousPageKey = "PreviousPage", nextPageKey = "NextPage";
    // The channel's user count, when the server tells it
    public static int       userCount;
    public static boolean   userCountKnown = false;

    /**
     * statusWindow is opened in the constructor and is never removed, because the close command
     * skips it; after the constructor, currentWindow is never null.
     */
    public ChatWindow       statusWindow, currentWindow;
    // The own nick, as the server confirms it
    public String           nick = Settings.nick;
    /**
     * Mirrors windows.size() after each add or remove; paint and pointerPressed divide by it.
     */
    public int              tabCount;
    public ServerConnection connection;
    // All the windows, the Status window first
    public Vector           windows = new Vector();
    private vixer           midlet;
    // The tab colour of each unread level
    private final int[]     levelColours = {14, 3, 12, 4};
    // The screens on top of the canvas
    TextBox                 input;
    /**
     * The list screens are kept so that commandAction can tell, by the Displayable it is given,
     * which list fired.
     */
    List                    namesList, bansList;
    Command                 write, copy, names, bans, clear, close, exit, ok, back;
    /**
     * Set only by a press in the scroll-bar column, so drags that start elsewhere don't scroll.
     */
    private boolean         dragging;

    public ChatCanvas(vixer midlet) {
        this.midlet = midlet;
        layout(getWidth(), getHeight());
        // Opening and showing Status here makes tabCount 1 and sets currentWindow before the first
        // paint divides by tabCount.
        statusWindow = openWindow(vixer.lang.get("Status", null, true), (char)0, true);
        write = new Command(vixer.lang.get("Write", null, true), Command.SCREEN, 1);
        copy = new Command(vixer.lang.get("Copy", null, true), Command.SCREEN, 2);
        names = new Command(vixer.lang.get("Names", null, true), Command.SCREEN, 3);
        bans = new Command(vixer.lang.get("Bans", null, true), Command.SCREEN, 4);
        clear = new Command(vixer.lang.get("Clear", null, true), Command.SCREEN, 5);
        close = new Command(vixer.lang.get("Close", null, true), Command.SCREEN, 6);
        exit = new Command(vixer.lang.get("Exit", null, true), Command.EXIT, 7);
        ok = new Command(vixer.lang.get("OK", null, true), Command.OK, 1);
        back = new Command(vixer.lang.get("Back", null, true), Command.BACK, 1);
        addCommand(write);
        addCommand(copy);
        addCommand(names);
        addCommand(bans);
        addCommand(clear);
        addCommand(close);
        addCommand(exit);
        setCommandListener(this);
    }

    /**
    * Work out the layout from the screen size and the font.
    */
    private void layout(int width, int height) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Settings.fontSize);
        lineHeight = font.getHeight();
        screenWidth = viewWidth = width;
        tabBarTop = 0;
        // The tab bar and the header take a line each
        textTop = tabBarTop + 2 * lineHeight;
        // Example: height 320 and a 15 px line give textTop 30, textHeight 290, 19 visible lines,
        // and a 5 px tail left below the last line.
        textHeight = height - textTop;
        visibleLines = textHeight / lineHeight;
        tailOffset = textHeight - visibleLines * lineHeight;
        pageSize = visibleLines;
        showTouchAreas = hasPointerEvents();
    }

    protected void sizeChanged(int width, int height) {
        layout(width, height);
        repaint();
    }

    protected void paint(Graphics g) {
        // Indices 0 and 1 of the IRC palette are white and black, so the dark theme draws white on
        // black and the other themes draw black on white.
        int fg = Utils.color(Settings.theme == vixer.darkTheme ? 0 : 1);
        int bg = Utils.color(Settings.theme == vixer.darkTheme ? 1 : 0);
        ChatWindow window = currentWindow;
        // Integer division, so leftover pixels stay tab-less; 240 px over 7 tabs gives 34 px each,
        // leaving 2 px at the right.
        int tabWidth = viewWidth / tabCount;

        g.setColor(bg);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        // The tabs, coloured by unread level; the current one is framed
        for (int i = 0; i < tabCount; i++) {
            ChatWindow tab = (ChatWindow)windows.elementAt(i);
            // The clip keeps a long window name from spilling into the next tab.
            g.setClip(i * tabWidth, tabBarTop, tabWidth, lineHeight);
            // Masking with 3 keeps the unread level inside the four-entry colour table.
            g.setColor(Utils.color(levelColours[tab.unreadLevel & 3]));
            if (tab == window) {
                g.drawRect(i * tabWidth, tabBarTop, tabWidth - 1, lineHeight - 1);
            }
            g.drawString(tab.windowName, i * tabWidth + margin, tabBarTop, Graphics.TOP | Graphics.LEFT);
        }
        // The clip must be reset here, or the header and the window would be clipped to the last
        // tab.
        g.setClip(0, 0, getWidth(), getHeight());
        // The header
        g.setColor(fg);
        g.drawString(window.windowName + window.countLabel + " " + window.modeLine +
            (window.topic == null ? "" : " " + window.topic), margin, tabBarTop + lineHeight, Graphics.TOP | Graphics.LEFT);
        g.drawLine(0, textTop - 1, screenWidth, textTop - 1);
        window.paint(g);
    }

    /**
    * Find a window by name, or null.
    */
    public final ChatWindow findWindow(String name) {
        // Matching ignores case and returns the first match, so names differing only in case share
        // one window.
        for (int i = 0; i < windows.size(); i++) {
            ChatWindow window = (ChatWindow)windows.elementAt(i);
            if (window.windowName.equalsIgnoreCase(name)) {
                return window;
            }
        }
        return null;
    }

    /**
    * Find a window by name or open it, and switch to it if asked to.
    */
    public final ChatWindow openWindow(String name, char type, boolean show) {
        ChatWindow window = findWindow(name);
        // Only a new window changes the list, so opening an existing name never duplicates its
        // tab.
        if (window == null) {
            window = new ChatWindow(this, name, type);
            windows.addElement(window);
            tabCount = windows.size();
        }
        if (show) {
            showWindow(window);
        }
        repaint();
        return window;
    }

    /**
    * Switch to a window, which clears its unread level.
    */
    public final void showWindow(ChatWindow window) {
        currentWindow = window;
        // Clearing the level makes the tab go back to the first colour in levelColours.
        window.unreadLevel = 0;
        repaint();
    }

    /**
    * Send what the user wrote: /command args raw, else to the window's
    * channel or nick, echoed there. In Status all text is a raw command.
    */
    public final void send(String text) {
        // Formatting tokens become IRC codes first; then empty lines are dropped, so blank input
        // sends nothing.
        String[] lines = Utils.split(Utils.unescape(text), "\n", true);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("/") || currentWindow == statusWindow) {
                // In Status, text goes out raw whether or not it starts with a slash; the slash
                // itself is never sent.
                line = line.startsWith("/") ? line.substring(1) : line;
                connection.send(line);
                // A LIST command opens and shows the channel-list window (type 4), which the
                // server's list replies then fill.
                if (line.toUpperCase().equals("LIST") || line.toUpperCase().startsWith("LIST ")) {
                    openWindow(vixer.lang.get("ChannelList", null, true), (char)4, true);
                }
            } else {
                connection.send("PRIVMSG " + currentWindow.windowName + " :" + line);
                // The window echoes the own text under the confirmed nick, with the highlight flag
                // off.
                currentWindow.addMessage("<" + nick + "> " + line, false);
            }
        }
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
    * Up/down move the selection, 3/9 page up/down, 1/7 go to the top/end,
    * left/right switch windows.
    */
    protected void keyPressed(int keyCode) {
        ChatWindow window = currentWindow;
        boolean changed;
        int action = 0;

        try {
            // Keys with no game action can throw here; action then stays 0 and matches no branch.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (keyCode == KEY_NUM1) {
            changed = window.scrollToTop();
        } else if (keyCode == KEY_NUM3) {
            changed = window.pageUp();
        } else if (keyCode == KEY_NUM7) {
            changed = window.scrollToEnd();
        } else if (keyCode == KEY_NUM9) {
            changed = window.pageDown();
        } else if (action == UP) {
            changed = window.scrollUp();
        } else if (action == DOWN) {
            changed = window.scrollDown();
        } else if (action == LEFT || action == RIGHT) {
            // Adding tabCount - 1 instead of subtracting 1 keeps the modulo non-negative: LEFT
            // from index 0 of 3 tabs goes to index 2.
            int i = windows.indexOf(window) + (action == LEFT ? tabCount - 1 : 1);
            showWindow((ChatWindow)windows.elementAt(i % tabCount));
            changed = true;
        } else {
            changed = false;
        }
        if (changed) {
            repaint();
        }
    }

    /**
    * Taps: a tab selects its window, the scroll bar column scrolls to the
    * point, and the outlined touch areas act as the keys.
    */
    protected void pointerPressed(int x, int y) {
        // k is the touch unit, at least one line high or a fifteenth of the width; b is twice
        // that. At 240 px wide with a 15 px line, k is 16 and b is 32.
        int k = Math.max(lineHeight, viewWidth / 15), b = k << 1, bottom = textTop + textHeight;
        // The right corner zones reach b + k in from the edge, because the outermost k pixels
        // belong to the scroll column, which is tested first.
        boolean top = y < textTop + b, low = y >= bottom - b, left = x < b, right = x >= viewWidth - b - k;

        dragging = false;
        if (y < tabBarTop + lineHeight) {
            // Taps on the leftover pixels past the last whole tab are ignored.
            if (x / (viewWidth / tabCount) < tabCount) {
                showWindow((ChatWindow)windows.elementAt(x / (viewWidth / tabCount)));
            }
        } else if (y < textTop) {
            // Taps on the header line do nothing and don't start a drag.
            return;
        } else if (x >= viewWidth - k) {
            dragging = true;
            pointerDragged(x, y);
        } else if (top && left) {
            keyPressed(KEY_NUM1);
        } else if (top && right) {
            keyPressed(KEY_NUM3);
        } else if (low && left) {
            keyPressed(KEY_NUM7);
        } else if (low && right) {
            keyPressed(KEY_NUM9);
        } else if (y < textTop + k) {
            keyPressed(getKeyCode(UP));
        } else if (y >= bottom - k) {
            keyPressed(getKeyCode(DOWN));
        } else if (x < k) {
            keyPressed(getKeyCode(LEFT));
        } else if (x >= viewWidth - b) {
            keyPressed(getKeyCode(RIGHT));
        }
    }

    protected void pointerDragged(int x, int y) {
        // y is made relative to the text area and clamped to 0..textHeight - lineHeight, so a drag
        // above or below the area scrolls to an end.
        if (dragging && currentWindow.scrollTo(Math.min(Math.max(y - textTop, 0), textHeight - lineHeight))) {
            repaint();
        }
    }

    public void commandAction(Command c, Displayable d) {
        ChatWindow window = currentWindow;
        // Type 1 windows are the ones opened when joining a channel; names, bans and PART apply
        // only to them.
        boolean channel = window.getType() == 1;

        if (c == write || c == copy) {
            // Copy fills the box with the window's selection, Write with the saved draft; input is
            // capped at 1000 characters.
            input = new TextBox(window.windowName, c == copy ? window.selectionText(true, false) : window.draft,
                1000, TextField.ANY);
            input.addCommand(ok);
            input.addCommand(back);
            input.setCommandListener(this);
            vixer.display.setCurrent(input);
        } else if (c == ok) {
            // The draft is cleared before sending; send goes to currentWindow, which a text box on
            // screen doesn't change.
            window.draft = "";
            vixer.display.setCurrent(this);
            send(input.getString());
        } else if (c == back) {
            // Back from a list screen leaves the draft alone; only the text box saves it.
            if (d == input) {
                window.draft = input.getString();
            }
            vixer.display.setCurrent(this);
        } else if (c == names && channel) {
            showList(namesList = window.buildNamesList(""));
        } else if (d == namesList) {
            // A page entry turns the page, a name opens a query
            int i = namesList.getSelectedIndex();
            if (window.navigateNames(i)) {
                showList(namesList = window.buildNamesList(""));
            } else {
                // The entry's first character is dropped before the rest is used as the query
                // nick.
                openWindow(namesList.getString(i).substring(1), (char)2, true);
                vixer.display.setCurrent(this);
            }
        } else if (c == bans && channel) {
            showList(bansList = window.buildBansList());
        } else if (d == bansList) {
            // A ban entry that is not a page entry leaves the list on screen.
            if (window.pageBans(bansList.getSelectedIndex())) {
                showList(bansList = window.buildBansList());
            }
        } else if (c == clear) {
            window.reset();
            repaint();
        } else if (c == close && window != statusWindow) {
            if (channel) {
                // Only channels are parted; closing a query window just drops its tab.
                connection.send("PART " + window.windowName);
            }
            windows.removeElement(window);
            tabCount = windows.size();
            showWindow(statusWindow);
        } else if (c == exit) {
            // QUIT is sent before the MIDlet ends, with no wait for the server's reply.
            connection.send("QUIT");
            midlet.notifyDestroyed();
        }
    }

    private void showList(List list) {
        // Each list shown gets Back and this listener, so its selections and Back come back to
        // commandAction.
        list.addCommand(back);
        list.setCommandListener(this);
        vixer.display.setCurrent(list);
    }
}
