import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ChatCanvasTest {

    static ChatCanvas canvas;
    ChatWindow window;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start();
    }

    /**
    * A channel window with 40 messages, shown.
    */
    @Before
    public void fill() {
        window = canvas.openWindow("&keys", (char)1, true);
        window.reset();
        for (int i = 0; i < 40; i++) {
            window.addMessages("line " + i);
        }
        Phone.takeSent();
    }

    static String selected(ChatWindow window) {
        return window.selectionText(false, false).substring(1);
    }

    @Test
    public void keysMoveTheSelectionAndSwitchWindows() {
        canvas.keyPressed(Canvas.KEY_NUM1);
        assertEquals("line 0", selected(window));
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        assertEquals("line 1", selected(window));
        canvas.keyPressed(Canvas.KEY_NUM9);
        assertEquals("line " + (ChatCanvas.visibleLines - 1), selected(window));
        canvas.keyPressed(Canvas.KEY_NUM3);
        assertEquals("line 0", selected(window));
        canvas.keyPressed(Canvas.KEY_NUM7);
        assertEquals("line 39", selected(window));
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertEquals("line 38", selected(window));

        ChatWindow next = canvas.openWindow("&next", (char)1, false);
        next.addMessages("unread");
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(next, canvas.currentWindow);
        assertEquals(0, next.unreadLevel);
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(window, canvas.currentWindow);
    }

    @Test
    public void tapsOnTouchAreasTabsAndTheScrollBar() {
        int bottom = ChatCanvas.textTop + ChatCanvas.textHeight - 1, middle = ChatCanvas.viewWidth / 2;
        canvas.pointerPressed(1, ChatCanvas.textTop + 1);
        assertEquals("line 0", selected(window));
        canvas.pointerPressed(middle, bottom);
        assertEquals("line 1", selected(window));
        canvas.pointerPressed(1, bottom);
        assertEquals("line 39", selected(window));
        canvas.pointerPressed(middle, ChatCanvas.textTop + 1);
        assertEquals("line 38", selected(window));
        // Dragging the scroll bar to the top, then halfway
        canvas.pointerPressed(ChatCanvas.viewWidth - 1, ChatCanvas.textTop);
        assertEquals("line 0", selected(window));
        canvas.pointerDragged(ChatCanvas.viewWidth - 1, ChatCanvas.textTop + (ChatCanvas.textHeight - ChatCanvas.lineHeight) / 2);
        assertEquals("line " + ((40 - ChatCanvas.visibleLines) / 2 + ChatCanvas.visibleLines - 1), selected(window));
        // The first tab is Status
        canvas.pointerPressed(1, ChatCanvas.tabBarTop + 1);
        assertEquals(canvas.statusWindow, canvas.currentWindow);
    }

    @Test
    public void tabsAreColouredByTheUnreadLevel() {
        ChatWindow status = canvas.statusWindow;
        status.unreadLevel = 3;
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] tab = new int[ChatCanvas.viewWidth / canvas.tabCount * ChatCanvas.lineHeight];
        image.getRGB(tab, 0, ChatCanvas.viewWidth / canvas.tabCount, 0, ChatCanvas.tabBarTop,
            ChatCanvas.viewWidth / canvas.tabCount, ChatCanvas.lineHeight);
        boolean red = false;
        for (int i = 0; i < tab.length; i++) {
            red |= (tab[i] & 0xffffff) == Utils.color(4);
        }
        assertTrue(red);
    }

    @Test
    public void writeKeepsTheDraftAndSendsWithFormattingBack() {
        canvas.keyPressed(Canvas.KEY_NUM7);
        canvas.commandAction(canvas.copy, canvas);
        assertEquals("\u0015line 39", canvas.input.getString());
        canvas.input.setString("%b%bold%b% and 5%%");
        canvas.commandAction(canvas.back, canvas.input);
        assertEquals("%b%bold%b% and 5%%", window.draft);
        canvas.commandAction(canvas.write, canvas);
        assertEquals(window.draft, canvas.input.getString());
        canvas.commandAction(canvas.ok, canvas.input);
        assertEquals("PRIVMSG &keys :\u0002bold\u0002 and 5%\r\n", Phone.takeSent());
        assertEquals("", window.draft);
    }

    @Test
    public void theNamesScreenTurnsPagesAndOpensAQuery() {
        for (int i = 0; i < ChatCanvas.pageSize + 2; i++) {
            window.addName((char)0, "u" + (char)('a' + i));
        }
        canvas.commandAction(canvas.names, canvas);
        List list = canvas.namesList;
        assertEquals("Next page >>", list.getString(0));
        list.setSelectedIndex(0, true);
        canvas.commandAction(List.SELECT_COMMAND, list);
        assertEquals("<< Previous page", canvas.namesList.getString(0));
        assertEquals(3, canvas.namesList.size());
        canvas.namesList.setSelectedIndex(2, true);
        canvas.commandAction(List.SELECT_COMMAND, canvas.namesList);
        assertEquals("u" + (char)('a' + ChatCanvas.pageSize + 1), canvas.currentWindow.windowName);
        assertEquals(2, canvas.currentWindow.getType());
    }

    @Test
    public void theBansScreenTurnsPages() {
        for (int i = 0; i < ChatCanvas.pageSize + 1; i++) {
            window.addBan("b" + (char)('a' + i) + "!*@*", "op");
        }
        canvas.commandAction(canvas.bans, canvas);
        assertEquals(ChatCanvas.pageSize + 1, canvas.bansList.size());
        canvas.bansList.setSelectedIndex(0, true);
        canvas.commandAction(List.SELECT_COMMAND, canvas.bansList);
        assertEquals("<< Previous page", canvas.bansList.getString(0));
        assertEquals("b" + (char)('a' + ChatCanvas.pageSize) + "!*@*", canvas.bansList.getString(1));
    }

    @Test
    public void clearEmptiesAndCloseLeavesTheWindow() {
        canvas.commandAction(canvas.clear, canvas);
        assertEquals("", window.selectionText(false, false));
        canvas.commandAction(canvas.close, canvas);
        assertEquals("PART &keys\r\n", Phone.takeSent());
        assertNull(canvas.findWindow("&keys"));
        assertEquals(canvas.statusWindow, canvas.currentWindow);
        canvas.commandAction(canvas.close, canvas);
        assertEquals(canvas.statusWindow, canvas.findWindow("Status"));
    }
}
