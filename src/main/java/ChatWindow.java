import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class ChatWindow {

    public char         type;
    // Wrap marks flag the first stored line of each message; the lines wrapped
    // from it carry a zero mark instead.
    private char        wrapMark     = 1;
    private char        blankMark    = 0;
    private boolean      followTail = true;
    private ChatCanvas  parent;
    // Current page of the names and bans lists
    private int         namesPage = 0;
    private int         bansPage = 0;

    public String        windowName;
    public char          status;
    public char          unreadLevel;
    public String        countLabel;
    public String        modeLine;
    public String        topic;
    public Vector        names;
    public String        draft;
    public Vector bans, excepts;
    public boolean logging = false, muted = false, pinned = false;
    // These hold the scroll and selection data
    private int selectionStart = -1, selectionEnd = -1;
    private int scrollOffset;
    private int unfilledSlots;
    // The following are used to hold the text, and the wrap marks
    private String[][] lines;
    private StringBuffer wrapMarks;
    private int headIndex;
    private final int capacity;

    public ChatWindow(ChatCanvas parent, String name, char type) {
        capacity = Settings.bufferLines;
        try {
            wrapMarks = new StringBuffer();
            reset();
            this.parent = parent;
            windowName = name;
            this.type = type;
            draft = "";
            modeLine = "";
            countLabel = "";
            unreadLevel = 0;
            // If the window is a channel window (type = 1) then add some
            // useful stuff.
            if (type == 1) {
                topic = "";
                names = new Vector();
                bans = new Vector();
                excepts = new Vector();
            }
            // Type 4 requests the channel list and then acts as type 2
            if (type == 4) {
                this.type = 2;
                addMessages(vixer.lang.get("GetChanList", "", true));
            }
        } catch (Exception e) {
            parent.statusWindow.addMessages(vixer.lang.get("SystemError", "Create Window " + windowName, true));
        }
    }

    /**
    * Moves the selection down, scrolling the view when needed.
    * Returns true if anything changed, false otherwise.
    */
    public final boolean scrollDown() {
        int i;
        if (selectionEnd >= Settings.bufferLines - unfilledSlots - 1 &&
            scrollOffset + ChatCanvas.visibleLines >= Settings.bufferLines - unfilledSlots) {
            return false;
        }
        if (selectionEnd + 1 > scrollOffset + ChatCanvas.visibleLines) {
            scrollOffset++;
            return true;
        } else {
            selectionStart = ++selectionEnd;
            while (++selectionEnd < Settings.bufferLines - unfilledSlots &&
                wrapMarks.charAt((selectionEnd + headIndex + unfilledSlots) % Settings.bufferLines) != wrapMark) {
            }
            if (selectionEnd <= Settings.bufferLines - unfilledSlots) {
                selectionEnd--;
            }
            if (selectionStart + 1 > scrollOffset + ChatCanvas.visibleLines) {
                scrollOffset++;
            }
        }
        i = headIndex < ChatCanvas.visibleLines && unfilledSlots > 0 ? ChatCanvas.visibleLines - headIndex + selectionEnd : selectionEnd;
        // The following is used to decide whether to auto-scroll during a chat
        followTail = i - scrollOffset < ChatCanvas.visibleLines * 3 / 4;
        return true;
    }

    /** Moves the selection up, scrolling the view when needed.
    * Returns true if anything changed, false otherwise. */
    public final boolean scrollUp() {
        int i;
        if (selectionStart <= 0 && scrollOffset <= 0) {
            return false;
        }
        if (selectionStart < scrollOffset) {
            scrollOffset--;
            return true;
        }
        selectionEnd = --selectionStart;
        while (selectionStart > 0 &&
            wrapMarks.charAt((selectionStart + headIndex + unfilledSlots) % Settings.bufferLines) != wrapMark) {
            selectionStart--;
        }
        if (selectionEnd < scrollOffset) {
            scrollOffset--;
        }
        i = headIndex < ChatCanvas.visibleLines && unfilledSlots > 0 ? ChatCanvas.visibleLines - headIndex + selectionStart : selectionStart;
        // The following is used to decide whether to auto-scroll during a chat
        followTail = i - scrollOffset < ChatCanvas.visibleLines / 4;
        return true;
    }

    /**
    * Moves the view down one page. Returns true if the view was changed, false otherwise.
    */
    public final boolean pageDown() {
        if (scrollOffset + ChatCanvas.visibleLines >= Settings.bufferLines - unfilledSlots) {
            return scrollToEnd();
        }
        if (selectionStart <= scrollOffset + ChatCanvas.visibleLines - 1 && selectionEnd >= scrollOffset + ChatCanvas.visibleLines - 1) {
            scrollOffset += ChatCanvas.visibleLines;
        }
        if (scrollOffset + ChatCanvas.visibleLines >= Settings.bufferLines - unfilledSlots) {
            return scrollToEnd();
        }
        selectionEnd = selectionStart = scrollOffset + ChatCanvas.visibleLines - 1;
        while (selectionStart > 0 && 
            wrapMarks.charAt((selectionStart + headIndex + unfilledSlots) % Settings.bufferLines) != wrapMark) {
            selectionStart--;
        }
        selectionEnd = selectionStart + 1;
        while (selectionEnd < Settings.bufferLines - unfilledSlots &&
            wrapMarks.charAt((selectionEnd + headIndex + unfilledSlots) % Settings.bufferLines) != wrapMark) {
            selectionEnd++;
        }
        if (selectionEnd < Settings.bufferLines - unfilledSlots) {
            selectionEnd--;
        }
        followTail = false;
        return true;
    }

    /**
    * Moves the view up one page. Returns true if the view was changed, false otherwise.
    */
    public final boolean pageUp() {
        if (scrollOffset == 0) {
            return scrollToTop();
        }
        if (selectionStart <= scrollOffset && selectionEnd >= scrollOffset) {
            scrollOffset -= ChatCanvas.visibleLines;
        }
        if (scrollOffset >= 0) {
            selectionEnd = selectionStart = scrollOffset;
            while (selectionStart > 0 &&
                wrapMarks.charAt((selectionStart + headIndex + unfilledSlots) % Settings.bufferLines) != wrapMark) {
                selectionStart--;
            }
            selectionEnd = selectionStart + 1;
            while (selectionEnd < Settings.bufferLines - unfilledSlots &&
                wrapMarks.charAt((selectionEnd + headIndex + unfilledSlots) % Settings.bufferLines) != wrapMark) {
                selectionEnd++;
            }
            if (selectionEnd < Settings.bufferLines - unfilledSlots) {
                selectionEnd--;
            }
            followTail = true;
        } else {
            return scrollToTop();
        }
        return true;
    }

    /**
    * Scrolls the view to the last line. Returns true.
    */
    public final boolean scrollToEnd() {
        scrollOffset = Settings.bufferLines - unfilledSlots - ChatCanvas.visibleLines;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        selectionEnd = selectionStart = Settings.bufferLines - unfilledSlots - 1;
        while (selectionStart > 0 &&
            wrapMarks.charAt((selectionStart + headIndex + unfilledSlots) % Settings.bufferLines) != wrapMark) {
            selectionStart--;
        }
        followTail = false;
        return true;
    }

    /**
    * Scrolls the view to the first line. Returns true.
    */
    public final boolean scrollToTop() {
        selectionStart = scrollOffset = 0;
        selectionEnd = 1;
        while (selectionEnd < Settings.bufferLines - unfilledSlots &&
            wrapMarks.charAt((selectionEnd + headIndex + unfilledSlots) % Settings.bufferLines) != wrapMark) {
            selectionEnd++;
        }
        if (selectionEnd < Settings.bufferLines - unfilledSlots) {
            selectionEnd--;
        }
        followTail = true;
        return true;
    }

    /**
    * Returns the text of the current selection.
    * @param formatted specifies whether or not to include formatting characters
    * @param newlines specifies whether or not to put a line separator between lines
    */
    public final String selectionText(boolean formatted, boolean newlines) {
        if (selectionStart == -1 || selectionEnd == -1) {
            return "";
        }
        String text = "";
        // Attribute char of the current and the previous segment
        char attr = 0, prevAttr = 0;
        // Current colours, and the colour char of the previous segment
        int currFgcol, currBgcol, prevFgcol = -1;
        int l, a;
        char ch;
        String[] line;

        for (l = selectionStart; l <= selectionEnd; l++) {
            line = lines[unfilledSlots == 0 ?
                (l + headIndex) % Settings.bufferLines : l];
            if (l > selectionStart && newlines) {
                text += "%n%";
                prevFgcol = -1;     // Reset previous color so new colour is put in.
            }
            for (a = 0; a < line.length; a++) {
                ch = line[a].charAt(0);
                attr = line[a].charAt(1);
                currFgcol = ch & 0x0f;
                currBgcol = (ch >> 4) & 0x0f;
                // The first segment of the selection only carries the starting colours
                if (l == selectionStart && a == 0) {
                    prevAttr = attr;
                    prevFgcol = ch;
                    // Check if there's a grey nick start. If so, add the starting char in.
                    if ((attr & 0x20) == 0) {
                        text += (char)21;
                    }
                } else {
                    String part = Utils.escape(line[a].substring(2));
                    // If the previous part was the grey nick, and the current
                    // one isn't, add the starting character to the beginning.
                    if ((prevAttr & 0x20) != 0 && (attr & 0x20) == 0) {
                        part = "" + (char)21 + part;
                    }
                    // Now the tricky bit: we add the tokens for formatting only if it's
                    // required. In most cases there won't be a need for many tokens, if any.
                    if (formatted) {
                        // Apply bold, italics and/or underline if there's a change.
                        if (((ch ^ prevFgcol) & 0x100) != 0) {
                            text += "%b%";
                        }
                        if (((ch ^ prevFgcol) & 0x200) != 0) {
                            text += "%i%";
                        }
                        if (((ch ^ prevFgcol) & 0x400) != 0) {
                            text += "%u%";
                        }
                        // If there is any colour change, put in the 'end's
                        if (((prevFgcol ^ ch) & 0xff) != 0 || ((prevAttr ^ attr) & 0x0c) != 0) {
                            // The foreground colour has to be put in again when the colours change
                            boolean reset = (((prevFgcol ^ ch) & 0xff) != 0 && ((prevAttr & 8) != 0 || (attr & 8) == 0)) ||
                                ((prevAttr & 0x0c) != 0 && (attr & 0x0c) == 0);
                            // Put in the fg colour end if needed
                            if (!((prevAttr & 0x20) != 0 && (attr & 0x20) == 0) || reset) {
                                text += "%c%";
                            }
                            // It could also be a reset...
                            if (reset) {
                                text += (currFgcol < 10 ? "0" + currFgcol : "" + currFgcol);
                            }
                            // Put in the bg colour if needed
                            if ((((prevFgcol >> 4) & 0x0f) != currBgcol &&
                                ((prevAttr & 8) != 0 || (attr & 8) == 0)) ||
                                ((prevAttr & 4) != 0 && (attr & 4) == 0)) {
                                text += "," + (currBgcol < 10 ? "0" + currBgcol : "" + currBgcol);
                            }
                        }
                    }
                    prevAttr = attr;
                    prevFgcol = ch;
                    text += part;
                }
            }
        }
        // Finally close an open colour if the attributes still differ
        text += formatted && ((attr ^ prevAttr) & 8) != 0 ? "%c%" : "";
        return text;
    }

    /** Parse the formatting into segments of text that have the same attributes,
    * then hand them on to be wrapped and stored. */
    private void parseFormatting(String message, int attr, boolean multiColors) {
        Vector segments = new Vector();
        // The attribs char holds the style flags of a segment.
        int attribs = 44, prevAttribs = 44;

        if (multiColors) {
            attribs = 108;
            attr = (attr & ~0x000f) | 4;
        }
        int prevAttr, currAttr;
        // Set the initial colours.
        prevAttr = currAttr = attr;
        int startIndex = 0, jumpIndex = 0, length, colour;
        char ch;

        length = message.length();
        // Put the first colour in. This is an empty segment carrying the starting colours.
        segments.addElement("" + (char)prevAttr + ',');
        // Segments are two attribute chars followed by the text up to the next change.
        // The first char holds the colours (fg in the low nibble, bg in the next one)
        // and the bold, italic and underline bits (0x100, 0x200, 0x400); the second
        // holds the style flags.

        for (int i = 0; ; i++) {
            try {
                switch (message.charAt(i)) {
                    case '\u0002' :
                            currAttr ^= 0x100;
                            break;
                    case '\u0003' :
                            // Colours are done like this:
                            // %c%nn[,nn] where the first nn is the foreground colour and
                            // the optional second nn after the comma is the background colour.
                            // Without a number the default colours come back.
                            jumpIndex = i + 1;
                            ch = jumpIndex < length ? message.charAt(jumpIndex) : 'D';
                            if (ch >= '0' && ch <= '9') {
                                colour = ch;
                                ch = ++jumpIndex < length ? message.charAt(jumpIndex) : 'D';
                                // If there are two characters here, track them down.
                                if (ch >= '0' && ch <= '9') {
                                    colour = colour * 10 + ch;
                                    ch = ++jumpIndex < length ? message.charAt(jumpIndex) : 'D';
                                }
                                currAttr = (currAttr & ~0x000f) | colour & 0x000f;
                                attribs &= ~8;
                                // Parse the optional comma and background colour as above.
                                if (ch == ',') {
                                    ch = ++jumpIndex < length ? message.charAt(jumpIndex) : 'D';
                                    if (ch >= '0' && ch <= '9') {
                                        colour = ch;
                                        ch = ++jumpIndex < length ? message.charAt(jumpIndex) : 'D';
                                        if (ch >= '0' && ch <= '9') {
                                            colour = colour * 10 + ch;
                                            jumpIndex++;
                                        }
                                        currAttr = (currAttr & ~0x00f0) | (colour & 0x000f) << 4;
                                        attribs &= ~4;
                                    } else {
                                        jumpIndex--;
                                    }
                                }
                            } else {
                                currAttr = (currAttr & ~0x00ff) | attr & 0x00ff;
                                attribs |= 0x0c;
                            }
                            // Point at the last character of the token
                            jumpIndex--;
                            break;
                    case '\u000f' :
                            currAttr = attr;
                            attribs = (attribs | 0x0c) ^ 0x10;
                            break;
                    case '\u0015' :
                            currAttr = attr;
                            attribs = (attribs & ~0x20) | 0x0c;
                            break;
                    case '\u0016' :
                            currAttr ^= 0x200;
                            break;
                    case '\u0017' :
                            attribs |= 2;
                            break;
                    case '\u0018' :
                            attribs &= ~2;
                            break;
                    case '\u0019' :
                            attribs |= 1;
                            break;
                    case '\u001a' :
                            attribs &= ~1;
                            break;
                    case '\u001f' :
                            currAttr ^= 0x400;
                            break;
                    default :
                            continue;
                }
                // Store the text before the token with the attributes it had.
                if (i > startIndex) {
                    segments.addElement("" + (char)prevAttr + (char)prevAttribs + message.substring(startIndex, i));
                }
                prevAttr = currAttr;
                prevAttribs = attribs;
                if (jumpIndex > 0) {
                    i = jumpIndex;
                }
                jumpIndex = 0;
                startIndex = i + 1;
            } catch (StringIndexOutOfBoundsException e) {
                // The end of the message: store the remaining segment, then wrap.
                if (i > startIndex && i <= length) {
                    segments.addElement("" + (char)currAttr + (char)attribs + message.substring(startIndex, i));
                }
                wrapLines(segments);
                return;
            }
        }
    }

    /*
    * After formatting has been parsed, we wrap the segments into lines that fit the
    * window and store them. Words too long for a line are split, taking care not to
    * cut through a multi-byte character.
    */
    private void wrapLines(Vector segments) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Settings.fontSize);
        int attr;
        int i, n, x, numWords, count, offset;
        int wrapWidth = ChatCanvas.screenWidth - 2 * ChatCanvas.margin - 3;    // Leave a little space at the edge

        String[] words;
        Vector remainingText = new Vector();
        String thisPart = null, nextPart = null;
        int width = 0;
        // Used for wrapping checks
        boolean lastSegEndsInSpace = false;
        // Used to start the line with the correct mark
        char wrapMark = this.wrapMark;

        for (n = 0; n < segments.size(); n++) {
            thisPart = null;
            nextPart = null;

            attr = ((String)segments.elementAt(n)).charAt(0);
            char charAttr = ((String)segments.elementAt(n)).charAt(1);
            font = Font.getFont(Font.FACE_SYSTEM, (attr >> 8) & 0x000f & ~8, Settings.fontSize);

            words = Utils.split(((String)segments.elementAt(n)).substring(2), " ", false);
            numWords = words.length;

            // Split the lines when they get too long. thisPart holds a finished
            // line, nextPart the text that's still on the current line.
            for (i = 0; i < numWords; i++) {
                if (nextPart == null) {
                    nextPart = words[i];
                    // If the first word to put on this line won't fit, then split it up. Only
                    // do this if the previous doesn't end in a space already.
                    if (font.stringWidth(nextPart) > wrapWidth - width) {
                        if (!lastSegEndsInSpace) {
                            count = 1;
                            while (font.stringWidth(nextPart.substring(0, count)) <
                                wrapWidth - width) {
                                count++;
                            }
                            // Back off while the cut breaks a multi-byte character, three tries at most
                            for (offset = 0; offset < 3 && count > 0; offset++) {
                                try {
                                    Utils.decode(Utils.encode(nextPart.substring(0, count - 1), Settings.encoding), false);
                                } catch (UTFDataFormatException e) {
                                    count--;
                                    continue;
                                }
                                break;
                            }
                            // If we got down to zero, put at least one in or it'll be an infinite loop
                            if (count <= 0) {
                                count = 1;
                            }

                            thisPart = nextPart.substring(0, count - 1);
                            nextPart = nextPart.substring(count - 1);
                        } else {
                            thisPart = "";
                            // Add a space so two words aren't joined up
                            nextPart = " " + nextPart;
                        }
                        width = 0;
                    }
                    width += font.stringWidth(nextPart);
                } else if (width + font.stringWidth(" " + words[i]) >
                    wrapWidth) {
                    thisPart = nextPart;
                    // Add a space so two words aren't joined up
                    nextPart = " " + words[i];
                    width = font.stringWidth(nextPart);
                } else {
                    nextPart += " " + words[i];
                    width += font.stringWidth(" " + words[i]);
                }
                // Now deal with actually putting it in. This is a loop in case a
                // really long word needs more than two lines.
                while (thisPart != null) {
                    remainingText.addElement("" + (char)attr + charAttr + thisPart);
                    // Put in what we've got
                    if (remainingText.size() > 0) {
                        String[] line = new String[remainingText.size()];
                        for (x = 0; x < line.length; x++) {
                            line[x] = (String)remainingText.elementAt(x);
                        }
                        // Only the first stored line keeps the wrap mark
                        wrapMark = storeLine(line, wrapMark);
                        remainingText.removeAllElements();
                    }
                    // If this string STILL won't fit, we need to keep splitting it up.
                    if (font.stringWidth(nextPart) > ChatCanvas.viewWidth - 2 * ChatCanvas.margin - 3) {
                        count = 1;
                        while (font.stringWidth(nextPart.substring(0, count)) <
                            ChatCanvas.viewWidth - 2 * ChatCanvas.margin - 3) {
                            count++;
                        }
                        for (offset = 0; offset < 3 && count > 0; offset++) {
                            try {
                                Utils.decode(Utils.encode(nextPart.substring(0, count - 1), Settings.encoding), false);
                            } catch (UTFDataFormatException e) {
                                count--;
                                continue;
                            }
                            break;
                        }
                        // Once again, if we got down to zero, put at least one in or it'll be an infinite loop
                        if (count <= 0) {
                            count = 1;
                        }
                        // Set our new next and this parts
                        thisPart = nextPart.substring(0, count - 1);
                        nextPart = nextPart.substring(count - 1);
                        width = font.stringWidth(nextPart);
                    } else {
                        thisPart = null;
                    }
                }
            }
            if (nextPart != null) {
                remainingText.addElement("" + (char)attr + charAttr + nextPart);
            }

            lastSegEndsInSpace = nextPart.length() > 0 && nextPart.charAt(nextPart.length() - 1) == ' ';
        }
        // At the end, put in whatever's left
        if (remainingText.size() > 0) {
            String[] line = new String[remainingText.size()];
            for (x = 0; x < line.length; x++) {
                line[x] = (String)remainingText.elementAt(x);
            }
            storeLine(line, wrapMark);
            remainingText.removeAllElements();
        }
    }

    /** 
     * Adds a line of text to the buffer to be rendered, and manages the various 
     * offsets. Returns the mark for the following line.
     */
    private char storeLine(String[] line, char wrapped) {
        lines[headIndex] = line;

        // Mark whether it was wrapped/is a new line
        if (unfilledSlots > 0) {
            // The buffer isn't full yet, so the mark is appended.
            unfilledSlots--;
            wrapMarks.append(wrapped);
        } else {
            // Replace the current wrap marker. This should maintain proper
            // indices of the wrapped lines.
            wrapMarks.setCharAt(headIndex, wrapped);
        }
        // Finally increment the head.
        headIndex = (headIndex + 1) % Settings.bufferLines;

        // Once the buffer is full the oldest line drops off, so move the
        // selection and the view along with the text.
        if (unfilledSlots == 0) {
            if (selectionEnd > 0) {
                if (selectionStart > 0) {
                    selectionStart--;
                }
                selectionEnd--;
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                // The following is used to decide whether to auto-scroll during a chat
                followTail = (headIndex < ChatCanvas.visibleLines && unfilledSlots > 0 ? 
                    ChatCanvas.visibleLines - headIndex + selectionStart : selectionStart) - 
                    scrollOffset < ChatCanvas.visibleLines / 2;
            } else {
                scrollToTop();
            }
        }
        return blankMark;
    }


    /*
    * Scrolls to the position of the dragged scroll bar.
    * Returns true if the view was changed, false otherwise.
    */
    public final boolean scrollTo(int dragPos) {
        dragPos = dragPos * (capacity - unfilledSlots - ChatCanvas.visibleLines) / (ChatCanvas.textHeight - ChatCanvas.lineHeight);

        if (dragPos == scrollOffset) {
            return false;
        }
        // Set the scroll offset and selection.
        if (dragPos > scrollOffset) {
            scrollOffset = dragPos;
            selectionEnd = selectionStart = dragPos + ChatCanvas.visibleLines - 1;
        }
        if (dragPos < scrollOffset) {
            selectionEnd = selectionStart = scrollOffset = dragPos;
        }
        // Now set up and down.
        while (selectionStart > 0 &&
            wrapMarks.charAt((selectionStart + headIndex + unfilledSlots) % Settings.bufferLines) != wrapMark) {
            selectionStart--;
        }
        selectionEnd = selectionStart + 1;
        while (selectionEnd < Settings.bufferLines - unfilledSlots &&
            wrapMarks.charAt((selectionEnd + headIndex + unfilledSlots) % Settings.bufferLines) != wrapMark) {
            selectionEnd++;
        }
        if (selectionEnd < capacity - unfilledSlots) {
            selectionEnd--;
        }
        if (scrollOffset + ChatCanvas.visibleLines >= capacity - unfilledSlots) {
            return scrollToEnd();
        }
        return true;
    }

    /**
    * Paint the lines onto the screen. Now we use the selection start/end
    * and scroll offset together.
    */
    public final void paint(Graphics g) {
        g.setFont(ChatCanvas.font);
        g.setColor(Utils.color(Settings.theme == vixer.darkTheme ? 0 : 1));

        boolean selected;
        int x0, l, linesTop = ChatCanvas.textTop + (followTail ? 0 : ChatCanvas.tailOffset);
        int i = (headIndex + unfilledSlots + scrollOffset - 1) % Settings.bufferLines;
        int j = 0;

        while (j < ChatCanvas.visibleLines) {
            i = (i + 1) % Settings.bufferLines;
            if (this.lines[i] == null) {
                break;
            }
            x0 = 1 + ChatCanvas.margin;

            // Fix because it's just an array, not a circular series
            l = headIndex < ChatCanvas.visibleLines && unfilledSlots > 0 ?
                ChatCanvas.visibleLines - headIndex + j : j;

            // Draw selection rect and inverse colour
            selected = j >= selectionStart - scrollOffset &&
                j <= selectionEnd - scrollOffset;
            if (selected) {
                if (Settings.theme == vixer.darkTheme) {
                    g.setColor(30, 30, 30);
                } else {
                    g.setColor(225, 225, 225);
                }
                g.fillRect(ChatCanvas.margin, linesTop + l * ChatCanvas.lineHeight, ChatCanvas.viewWidth, ChatCanvas.lineHeight);
                if (Settings.theme == vixer.darkTheme) {
                    g.setColor(55, 55, 55);
                } else {
                    g.setColor(200, 200, 200);
                }
                if (j == selectionStart - scrollOffset) {
                    g.drawLine(ChatCanvas.margin, linesTop + l * ChatCanvas.lineHeight, ChatCanvas.viewWidth, linesTop + l * ChatCanvas.lineHeight);
                }
                if (j == selectionEnd - scrollOffset) {
                    g.drawLine(ChatCanvas.margin, linesTop + (l + 1) * ChatCanvas.lineHeight - 1, ChatCanvas.viewWidth, linesTop + (l + 1) * ChatCanvas.lineHeight - 1);
                }
            }

            try {
                // Draw the segments until the end of the line is passed.
                for (int k = 0; ; k++) {
                    // Set font and draw colour/other stuff.
                    char ch = this.lines[i][k].charAt(0);
                    char attr = this.lines[i][k].charAt(1);

                    boolean invertColours = (attr & 4) == 4;
                    String text = this.lines[i][k].substring(2);

                    // Flagged text is underlined when selected, or always in style 2.
                    if (((attr & 1) == 1) && (selected || Settings.nickStyle == 2)) {
                        ch |= 0x400;
                    }
                    // Set the font: all fonts are plain, with attributes appended into it.
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, (ch >> 8) & 0x000f, Settings.fontSize));

                    if (!selected) {
                        g.setColor(invertColours ?
                            (Settings.theme == vixer.darkTheme ? 0x000000 : 0x00ffffff) : Utils.color((ch >> 4) & 0x0f));
                        g.fillRect(x0, linesTop + l * ChatCanvas.lineHeight, g.getFont().stringWidth(text), ChatCanvas.lineHeight);
                    }
                    // Flagged text gets colour 12 in the same cases.
                    if (((attr & 1) == 1) && (selected || Settings.nickStyle == 2)) {
                        g.setColor(Utils.color(12));
                    } else {
                        g.setColor(Utils.color(ch & 0x0f));
                    }

                    try {
                        if ((attr & 2) == 2 && selected) {
                            text = Utils.decode(Utils.encode(text, Settings.encoding), true);
                        }
                    } catch (UTFDataFormatException e) {
                    }
                    g.drawString(text, x0, linesTop + (l * ChatCanvas.lineHeight), Graphics.TOP | Graphics.LEFT);

                    x0 += g.getFont().stringWidth(text);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                j++;
            }
        }
        // Outline the touch areas
        if (ChatCanvas.showTouchAreas) {
            int b, k = ChatCanvas.lineHeight;
            // If k (character height) is too small then set it to something reasonable
            if (k < ChatCanvas.viewWidth / 15) {
                k = ChatCanvas.viewWidth / 15;
            }
            b = k << 1;

            g.setColor(180, 180, 255);
            // Draw the corners
            g.drawRect(0, ChatCanvas.textTop, b, b);
            g.drawRect(ChatCanvas.viewWidth - b - k, ChatCanvas.textTop, b, b);
            g.drawRect(0, ChatCanvas.textTop + ChatCanvas.textHeight - b, b, b);
            g.drawRect(ChatCanvas.viewWidth - b - k, ChatCanvas.textTop + ChatCanvas.textHeight - b, b, b);
            // Draw the sides
            g.drawRect(b, ChatCanvas.textTop, ChatCanvas.viewWidth - k * 4, k);
            g.drawRect(b, ChatCanvas.textTop + ChatCanvas.textHeight - k, ChatCanvas.viewWidth - k * 4, k);
            g.drawRect(0, ChatCanvas.textTop + b, k, ChatCanvas.textHeight - b * 2);
            g.drawRect(ChatCanvas.viewWidth - b, ChatCanvas.textTop + b, k, ChatCanvas.textHeight - b * 2);
            g.drawRect(ChatCanvas.viewWidth - k, ChatCanvas.textTop, k, ChatCanvas.textHeight);
            g.drawRect(ChatCanvas.viewWidth - k, ChatCanvas.textTop + ChatCanvas.textHeight - k, k, k);
            // Separators between the tabs
            j = ChatCanvas.viewWidth / parent.tabCount;
            for (int n = 1; n < parent.tabCount; n++) {
                g.drawLine(n * j, ChatCanvas.tabBarTop, n * j, ChatCanvas.tabBarTop + ChatCanvas.lineHeight - 1);
            }
        }
        // Draw the scrollbar
        if (Settings.bufferLines - unfilledSlots > ChatCanvas.visibleLines) {
            int scrollBarPos = scrollOffset * (ChatCanvas.textHeight - ChatCanvas.lineHeight) / (Settings.bufferLines - unfilledSlots - ChatCanvas.visibleLines);
            if (Settings.theme == vixer.darkTheme) {
                g.setColor(55, 55, 55);
            } else {
                g.setColor(200, 200, 200);
            }
            g.fillRect(ChatCanvas.screenWidth - 3 - ChatCanvas.margin, ChatCanvas.textTop, 3, ChatCanvas.textHeight);
            if (Settings.theme == vixer.darkTheme) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(0, 0, 0);
            }
            g.fillRect(ChatCanvas.screenWidth - 3 - ChatCanvas.margin, ChatCanvas.textTop + scrollBarPos, 3, ChatCanvas.lineHeight);
        }
    }

    /*
    * Completely reset the entire thing, buffer and all. Note that this
    * call destroys buffer info.
    */
    public final void reset() {
        unfilledSlots = Settings.bufferLines;
        lines = new String[unfilledSlots][];
        wrapMarks.setLength(0);
        selectionEnd = selectionStart = -1;
        headIndex = scrollOffset = 0;
        System.gc();
    }

    public final char getType() {
        return type;
    }

    public final void updateCountLabel() {
        countLabel = " [" + (!ChatCanvas.userCountKnown ? names.size() : ChatCanvas.userCount) + "]";
    }

    public final void clearLists() {
        names.removeAllElements();
        bans.removeAllElements();
        excepts.removeAllElements();
        System.gc();
    }

    // Check if the message contains a highlighted Word. Set the status.
    public final boolean checkHighlight(String text) {
        if (!Settings.highlightWords.equals("")) {
            // Highlight words are separated by ';', and %me% stands for the own nick
            String[] token = Utils.split(Utils.replace(Settings.highlightWords, "%me%", parent.nick).toLowerCase(), ";", false);
            text = Utils.stripFormatting(text.toLowerCase());
            for (int i = 0; i < token.length; i++) {
                if (!token[i].equals("") && text.indexOf(token[i]) > -1) {
                    // Raise the unread level to highlighted
                    if (unreadLevel < 3) {
                        unreadLevel = 3;
                    }
                    if (Settings.vibrateOnHighlight && Utils.canAlert()) {
                        Notifier.vibrate();
                    }
                    if (Settings.soundOnHighlight) {
                        Notifier.playSound();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final synchronized void addMessage(String text, boolean atBottom) {
        int attr = parseStyle(text);
        appendLine(text, attr, atBottom, (unreadLevel < 2) || atBottom);
        if (unreadLevel < 2) {
            unreadLevel = 2;
        }
    }

    public final synchronized void addMessages(String text) {
        String[] tokenLines = Utils.split(text, "\n", false);
        for (int j = 0; j < tokenLines.length; j++) {
            int attr = parseStyle(tokenLines[j]);
            appendLine(tokenLines[j], attr, false, unreadLevel < 1);
        }
        if (unreadLevel < 1) {
            unreadLevel = 1;
        }
    }

    /**
     * Append a single line of text to the buffer.
     */
    public final void appendLine(String text, int attr, boolean atBottom, boolean repaint) {
        boolean scrolledToEnd = selectionEnd == capacity -
            unfilledSlots - 1;
        String timestamp = "";
        // The second byte of attr holds the number of leading characters to skip.
        int i = ((attr >> 8) & 0x00ff);
        if (i > 0) {
            text = text.substring(i);
            attr = attr & ~0xff00;
        }

        if (Settings.timestamps) {
            timestamp = Utils.timestamp() + " ";
        }
        text = Settings.nickStyle == 0 ? text : Utils.formatLine(text);
        parseFormatting(timestamp + '\u0015' + text, attr, atBottom);
        if (scrolledToEnd) {
            scrollToEnd();
        }
        // Paint if visible, or if asked to.
        if (this.equals(parent.currentWindow)) {
            parent.repaint();
        } else {
            if (repaint) {
                parent.repaint();
            }
        }
    }

    /**
     * Check for a leading colour token and build the line's attribute from it.
     * @returns  the new attribute.
     */
    private static int parseStyle(String text) {
        int attr = 0, i, messageLen = text.length(),
                 fgColor, bgColor;
        // Set up some defaults.
        if (Settings.theme == vixer.darkTheme) {
            fgColor = 0;
            bgColor = 1;
        } else {
            fgColor = 1;
            bgColor = 0;
        }
        // The character being read
        char ch;
        // Grab the colour if it exists. The length of the token is kept in the
        // second byte so that it can be skipped.
        if (Settings.useColours && messageLen > 1 && text.charAt(0) == '\u0003') {
            i = 1;
            ch = i < messageLen ? text.charAt(i) : 'D';
            if (ch >= '0' && ch <= '9') {
                fgColor = ch;
                i++;
                ch = i < messageLen ? text.charAt(i) : 'D';
                if (ch >= '0' && ch <= '9') {
                    fgColor = fgColor * 10 + ch;
                    i++;
                    ch = i < messageLen ? text.charAt(i) : 'D';
                }
                if (ch == ',') {
                    ch = ++i < messageLen ? text.charAt(i) : 'D';
                    if (ch >= '0' && ch <= '9') {
                        return 0;
                    }
                }
                attr = (i & 0x00ff) << 8;
            }
        }
        // Make the attr into something the chat window can display.
        attr = attr | (fgColor & 0x0f | (bgColor << 4) & 0xf0);
        return attr;
    }

    // Remove a mode flag and its argument from the mode line.
    public final void removeModeFlag(char flag) {
        String modeString = modeLine.substring(0, modeLine.indexOf(
            " ")), modeArgs = modeLine.substring(modeLine.indexOf(" ") + 1);
        String[] modearg = Utils.split(modeArgs, " ", false);
        int i = modeString.indexOf(flag);

        // If it's there eliminate it...
        if (i >= 0) {
            modeLine = Utils.removeAll(modeString, new String[]{"" + flag});
            for (int j = 0; j < modearg.length; j++) {
                if (j != i) {
                    modeLine += " " + modearg[j];
                }
            }
        }
    }

    /**
    * Add a name to the list, sorted by status and then name.
    * @param status - Char indicating whether the user is OP, Voice, etc.
    * @param name - Name to add to the list.
    */
    public final void addName(char status, String name) {
        // Insertion sort, as the list isn't expected to get too big.
        int i, size = names.size();
        String upperName, entry;

        upperName = name.toUpperCase();

        for (i = 0; i < size; i++) {
            // Keep the status char separate
            entry = (String)names.elementAt(i);
            if (entry.charAt(0) <= status) {
                if ((upperName.compareTo(entry.substring(1).toUpperCase()) < 1) ||
                    (entry.charAt(0) < status)) {
                    names.insertElementAt("" + status + name, i);
                    break;
                }
            }
        }
        // If it wasn't added at all then we probably need to append it
        if (i == size) {
            names.addElement("" + status + name);
        }
        // Now set the name counter.
        updateCountLabel();
    }

    /** Tell us if we already have a name. The check is case sensitive.
    * @param name - Name to check the existence of.
    * @return True if the list contains the name.
    */
    public final boolean hasName(String name) {
        return (indexOfName(name) >= 0);
    }

    public final void changeName(String oldName, String newName) {
        int pos;
        char oldStatus;
        pos = indexOfName(oldName);
        if (pos >= 0) {
            oldStatus = ((String)names.elementAt(pos)).charAt(0);
            // Remove and re-insert so the new name is sorted.
            removeName(oldName);
            addName(oldStatus, newName);
        }
    }

    public final void setNameFlag(char flag, String name, boolean set) {
        int pos;
        char oldStatus;
        pos = indexOfName(name);
        if (pos >= 0) {
            oldStatus = ((String)names.elementAt(pos)).charAt(0);
            removeName(name);
            if (set) {
                addName((char)(oldStatus | flag), name);
            } else {
                addName((char)(oldStatus & ~flag), name);
            }
        }
    }

    /**
    * Remove a particular name from the list.
    * @param name - Name to be removed.
    */
    public final void removeName(String name) {
        int pos = indexOfName(name);
        if (pos >= 0) {
            names.removeElementAt(pos);
            // Now set the name counter.
            updateCountLabel();
        }
    }

    public final void showNames() {
        String returnStr;
        if (names.size() > ChatCanvas.pageSize)
            addMessages(vixer.lang.get("NamesLargeChan", "" + names.size(), true));
        else {
            returnStr = "";
            for (Enumeration e = names.elements(); e.hasMoreElements(); ) {
                char statusChar = ' ';
                String entry = (String)e.nextElement();
                // The first char is a bit set of statuses; the highest set bit
                // selects the prefix char shown.
                if (entry.charAt(0) > 0) {
                    int highest = ServerInfo.prefixes.length() - 1;
                    // Store the position of the highest 1 bit in highest
                    while (((entry.charAt(0) >> highest) & 1) != 1 && highest >= 0) {
                        highest--;
                    }
                    if (highest >= 0) {
                        statusChar = ServerInfo.prefixes.charAt(ServerInfo.prefixes.length() - 1 - highest);
                    }
                }
                returnStr += statusChar + entry.substring(1);
                if (e.hasMoreElements()) {
                    returnStr += ", ";
                }
            }
            addMessages(vixer.lang.get("NamesChan", returnStr, true));
        }
    }

    /**
    * Get the index of a name in the names vector, or -1.
    */
    private int indexOfName(String name) {
        int i, size = names.size();
        String entry;

        for (i = 0; i < size; i++) {
            entry = (String)names.elementAt(i);
            if (entry.substring(1).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /*
    * Changes the page of the names list.
    * @param dir: 0 for up, 1 for down.
    */
    public final boolean navigateNames(int dir) {
        int nextPageStart = (namesPage + 1) * ChatCanvas.pageSize;

        if (namesPage > 0 && dir == 0) {
            namesPage--;
        } else if ((nextPageStart < names.size() && namesPage > 0 && dir == 1) ||
            (namesPage == 0 && dir == 0 && names.size() > ChatCanvas.pageSize)) {
            namesPage++;
        } else {
            return false;
        }
        return true;
    }

    /**
    * Build an MIDP list containing one page of the users in the channel with
    * statuses. Position the cursor on the name specified.
    */
    public final List buildNamesList(String pointTo) {
        List userList = new List(vixer.lang.get("Names", null, true), List.IMPLICIT);
        String entry;
        char statusChar;
        int i, sizeOfList;

        int selected, nextPageStart;
        if (-1 != (selected = indexOfName(pointTo))) {
            namesPage = (selected / ChatCanvas.pageSize);
        }
        nextPageStart = (namesPage + 1) * ChatCanvas.pageSize;

        // Now put in the paging entries
        if (namesPage > 0) {
            userList.append(vixer.lang.get(ChatCanvas.previousPageKey, null, true), null);
        }
        if (names.size() > nextPageStart) {
            userList.append(vixer.lang.get(ChatCanvas.nextPageKey, null, true), null);
        }
        sizeOfList = names.size();

        for (i = namesPage * ChatCanvas.pageSize; i < nextPageStart && i < sizeOfList; i++) {
            entry = (String)names.elementAt(i);
            statusChar = ' ';
            // The highest set status bit selects the prefix char shown.
            if (entry.charAt(0) > 0) {
                int highest = ServerInfo.prefixes.length() - 1;
                // Store the position of the highest 1 bit in highest
                while (((entry.charAt(0) >> highest) & 1) != 1 && highest >= 0) {
                    highest--;
                }
                if (highest >= 0) {
                    statusChar = ServerInfo.prefixes.charAt(ServerInfo.prefixes.length() - 1 - highest);
                }
            }
            userList.append(statusChar + entry.substring(1), null);
            // In case we are looking for a name
            if (pointTo.equals(entry.substring(1))) {
                userList.setSelectedIndex(userList.size() - 1, true);
            }
        }

        return userList;
    }

    /**
    * Add a string describing the ban to the list. Check that there isn't one
    * there already.
    * @param banInfo Raw string containing ban info, e.g. xDOg!*@*
    */
    public final void addBan(String banInfo, String banSetter) {
        int size = bans.size(), i;
        String mask;

        for (i = 0; i < size; i++) {
            // Compare with the mask, the part before the first space
            mask = (String)bans.elementAt(i);
            mask = mask.substring(0, mask.indexOf(" "));

            // Check if it's in there already.
            if (banInfo.equals(mask)) {
                return;
            }
            // Stop at the first one that comes after it (lexicographically).
            if (banInfo.compareTo(mask) < 0) {
                bans.insertElementAt(banInfo + " " + banSetter, i);
                break;
            }
        }
        // Nothing's been added as yet?
        if (i == bans.size()) {
            bans.addElement(banInfo + " " + banSetter);
        }
    }

    /**
    * Add a string describing the ban exception to the list. Check that there isn't one
    * there already.
    * @param banInfo Raw string containing ban info, e.g. xDOg!*@*
    */
    public final void addExcept(String banInfo, String banSetter) {
        int size = excepts.size(), i;
        String mask;

        for (i = 0; i < size; i++) {
            // Compare with the mask, the part before the first space
            mask = (String)excepts.elementAt(i);
            mask = mask.substring(0, mask.indexOf(" "));

            // Check if it's in there already, else stop at the first one
            // that comes after it (lexicographically).
            if (banInfo.equals(mask)) {
                return;
            }
            if (banInfo.compareTo(mask) < 0) {
                excepts.insertElementAt(banInfo + " " + banSetter, i);
                break;
            }
        }
        // Nothing's been added as yet?
        if (i == excepts.size()) {
            excepts.addElement(banInfo + " " + banSetter);
        }
    }

    /**
    * Build an MIDP list containing one page of the bans in the channel.
    */
    public final List buildBansList() {
        List bansList = new List(vixer.lang.get("BansList", null, true), List.IMPLICIT);
        int nextPageStart = (bansPage + 1) * ChatCanvas.pageSize, sizeOfList = bans.size();
        String entry;

        if (bansPage > 0) {
            bansList.append(vixer.lang.get(ChatCanvas.previousPageKey, null, true), null);
        }
        if (bans.size() > nextPageStart) {
            bansList.append(vixer.lang.get(ChatCanvas.nextPageKey, null, true), null);
        }
        for (int i = bansPage * ChatCanvas.pageSize; i < nextPageStart && i < sizeOfList; i++) {
            entry = (String)bans.elementAt(i);
            int index = entry.indexOf(' ');
            bansList.append(index == -1 ? entry : entry.substring(0, index), null);
        }
        return bansList;
    }

    /**
    * Go forward or back in the ban list.
    */
    public final boolean pageBans(int dir) {
        int nextPageStart = (bansPage + 1) * ChatCanvas.pageSize;

        if (bansPage > 0 && dir == 0) {
            bansPage--;
        } else if ((nextPageStart < bans.size() && bansPage > 0 && dir == 1) ||
            (bansPage == 0 && dir == 0 && bans.size() > ChatCanvas.pageSize)) {
            bansPage++;
        } else {
            return false;
        }
        return true;
    }

    public final boolean canPageBans(int dir) {
        int nextPageStart = (bansPage + 1) * ChatCanvas.pageSize;

        if (bansPage > 0 && dir == 0) {
            return false;
        } else if ((nextPageStart < bans.size() && bansPage > 0 && dir == 1) ||
            (bansPage == 0 && dir == 0 && bans.size() > ChatCanvas.pageSize)) {
            return false;
        }
        return true;
    }

    public final boolean canPageExcepts(int dir) {
        if (dir == 0 && excepts.size() > ChatCanvas.pageSize) {
            return false;
        }
        return true;
    }
}
