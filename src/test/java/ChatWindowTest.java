import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChatWindowTest {

    static ChatCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start();
    }

    static String selected(ChatWindow window) {
        return Utils.stripFormatting(window.selectionText(false, false));
    }

    @Test
    public void messagesKeepTheirFormattingAndTheCopyGivesItBack() {
        ChatWindow window = canvas.openWindow("&format", (char)1, false);
        String line = "<bob> a \u000304,08red\u0003 \u0002bold\u0002 \u0016it\u0016 \u001fun\u001f 5% %b%";
        window.addMessage(line, false);
        window.scrollToEnd();
        String copied = window.selectionText(true, false);
        assertEquals("\u0015<bob> a %c%04,08red%c% %b%bold%b% %i%it%i% %u%un%u% 5%% %%b%%", copied);
        assertEquals(line, Utils.unescape(copied));
        assertEquals(2, window.unreadLevel);

        Settings.timestamps = true;
        window.addMessages("one\ntwo");
        Settings.timestamps = false;
        assertEquals(Utils.timestamp() + " two", Phone.lastText(window));
        window.scrollUp();
        assertEquals(Utils.timestamp() + " one", selected(window));
    }

    @Test
    public void longMessagesWrapToTheScreen() {
        ChatWindow window = canvas.openWindow("&wrap", (char)1, false);
        String words = "<bob> a few words that go on and on, longer than the screen is wide, "
            + "and a word so long it has to be cut: " + "abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz";
        window.addMessage(words, false);
        window.scrollToEnd();
        String[] lines = Utils.split(Utils.stripFormatting(window.selectionText(false, true)), "%n%", false);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Settings.fontSize);
        assertTrue(lines.length > 2);
        String joined = "";
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= ChatCanvas.screenWidth - 2 * ChatCanvas.margin - 3);
            joined += lines[i];
        }
        assertEquals(words, joined);
    }

    @Test
    public void theBufferKeepsBufferLinesLines() {
        int lines = Settings.bufferLines;
        Settings.bufferLines = 5;
        try {
            ChatWindow window = new ChatWindow(canvas, "&ring", (char)1);
            for (int i = 1; i <= 8; i++) {
                window.addMessages("m" + i);
            }
            assertEquals("m8", Phone.lastText(window));
            window.scrollToTop();
            assertEquals("m4", selected(window));
            window.reset();
            assertEquals("", window.selectionText(false, false));
        } finally {
            Settings.bufferLines = lines;
        }
    }

    @Test
    public void theSelectionMovesAMessageAtATime() {
        ChatWindow window = canvas.openWindow("&select", (char)1, false);
        window.addMessages("first");
        window.addMessage("<bob> " + "long words ".replace(' ', '_') + "and more words to fill two or three lines of this small screen", false);
        for (int i = 0; i < 30; i++) {
            window.addMessages("line " + i);
        }
        window.scrollToEnd();
        assertFalse(window.scrollDown());
        assertTrue(window.scrollUp());
        assertEquals("line 28", selected(window));
        assertTrue(window.scrollDown());
        assertEquals("line 29", selected(window));
        window.scrollToTop();
        assertFalse(window.scrollUp());
        assertEquals("first", selected(window));
        assertTrue(window.scrollDown());
        assertTrue(selected(window), selected(window).startsWith("<bob> long_words_and more"));
        assertTrue(selected(window).endsWith("small screen"));
        assertTrue(window.pageDown());
        assertTrue(selected(window).startsWith("line "));
        assertTrue(window.pageUp());
        assertTrue(window.pageUp());
        assertEquals("first", selected(window));
    }

    @Test
    public void namesStaySortedByStatusThenName() {
        ChatWindow window = canvas.openWindow("&names", (char)1, false);
        window.addName((char)0, "zed");
        window.addName((char)2, "Amy");
        window.addName((char)0, "bob");
        window.addName((char)1, "carl");
        assertEquals("[\u0002Amy, \u0001carl, \u0000bob, \u0000zed]", window.names.toString());
        assertEquals(" [4]", window.countLabel);
        assertTrue(window.hasName("carl"));
        assertFalse(window.hasName("Carl"));

        window.setNameFlag((char)2, "zed", true);
        window.changeName("carl", "abe");
        window.setNameFlag((char)2, "Amy", false);
        window.removeName("bob");
        assertEquals("[\u0002zed, \u0001abe, \u0000Amy]", window.names.toString());
        window.showNames();
        assertEquals("Users: @zed, +abe,  Amy", Phone.lastText(window));
        assertEquals(" [3]", window.countLabel);

        window.clearLists();
        assertEquals(0, window.names.size());
    }

    @Test
    public void theNamesListShowsThePageOfTheNamePointedAt() {
        ChatWindow window = canvas.openWindow("&paged", (char)1, false);
        for (int i = 0; i < ChatCanvas.pageSize + 3; i++) {
            window.addName((char)0, "n" + (char)('a' + i));
        }
        window.showNames();
        assertEquals("" + (ChatCanvas.pageSize + 3) + " users here: pick Names to see them", Phone.lastText(window));
        List list = window.buildNamesList("");
        assertEquals("Next page >>", list.getString(0));
        assertEquals(" na", list.getString(1));
        assertFalse(window.navigateNames(1));
        // Pointing at a name shows its page, selected
        list = window.buildNamesList("n" + (char)('a' + ChatCanvas.pageSize + 1));
        assertEquals(2, list.getSelectedIndex());
    }

    @Test
    public void bansAndExceptsAreSortedWithoutDuplicates() {
        ChatWindow window = canvas.openWindow("&bans", (char)1, false);
        window.addBan("b!*@*", "op");
        window.addBan("c!*@*", "op");
        window.addBan("a!*@*", "op");
        window.addBan("b!*@*", "other");
        window.addExcept("y!*@*", "op");
        window.addExcept("x!*@*", "op");
        window.addExcept("y!*@*", "op");
        assertEquals("[a!*@* op, b!*@* op, c!*@* op]", window.bans.toString());
        assertEquals("[x!*@* op, y!*@* op]", window.excepts.toString());
        assertEquals("a!*@*", window.buildBansList().getString(0));
    }

    @Test
    public void removeModeFlagCutsTheFlag() {
        ChatWindow window = canvas.openWindow("&modes", (char)1, false);
        window.modeLine = "+nt ";
        window.removeModeFlag('n');
        window.removeModeFlag('t');
        assertEquals("+ ", window.modeLine);
        window.modeLine = "+ntl 10";
        window.removeModeFlag('n');
        assertEquals("+tl 10", window.modeLine);
        window.removeModeFlag('x');
        assertEquals("+tl 10", window.modeLine);
    }

    @Test
    public void highlightWordsAndTheOwnNickRaiseTheLevel() {
        ChatWindow window = canvas.openWindow("&hl", (char)1, false);
        String words = Settings.highlightWords;
        Settings.highlightWords = "coffee;;%me%";
        try {
            assertFalse(window.checkHighlight("nothing to see"));
            assertTrue(window.unreadLevel < 3);
            assertTrue(window.checkHighlight("\u0002Coffee\u0002 time"));
            assertEquals(3, window.unreadLevel);
            window.unreadLevel = 0;
            assertTrue(window.checkHighlight("hey " + canvas.nick.toUpperCase()));
        } finally {
            Settings.highlightWords = words;
        }
    }
}
