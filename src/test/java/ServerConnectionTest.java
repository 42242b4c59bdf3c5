import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerConnectionTest {

    static ChatCanvas canvas;
    static ServerConnection server;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.start();
        server = canvas.connection;
    }

    @Before
    public void clearSent() {
        Phone.takeSent();
    }

    /**
    * The own JOIN of a channel, with its names.
    */
    static ChatWindow join(String channel, String names) {
        server.handle(":" + canvas.nick + "!~v@127.0.0.1 JOIN :" + channel);
        server.handle(":irc.localhost 353 vixer = " + channel + " :" + names);
        server.handle(":irc.localhost 366 vixer " + channel + " :End of NAMES list");
        return canvas.findWindow(channel);
    }

    @Test
    public void startsOnStatusAndSaysTheConnectionFailed() {
        assertEquals(0, canvas.statusWindow.getType());
        assertEquals("Connection failed: Connection refused", Phone.lastText(canvas.statusWindow));
    }

    @Test
    public void theServerConfirmsTheNickAndItsPrefixesAndTalksInStatus() {
        server.handle("PING :irc.localhost");
        assertEquals("PONG :irc.localhost\r\n", Phone.takeSent());
        server.handle(":irc.localhost 001 vixer_ :Welcome to the Internet Relay Network");
        assertEquals("vixer_", canvas.nick);
        assertEquals("Welcome to the Internet Relay Network", Phone.lastText(canvas.statusWindow));
        server.handle(":irc.localhost 005 vixer_ PREFIX=(qaohv)~&@%+ CHANTYPES=#& :are supported on this server");
        try {
            ChatWindow window = join("#prefix", "~owner %half +voice &admin vixer_");
            assertEquals("Users: ~owner, &admin, %half, +voice,  vixer_", Phone.lastText(window));
            server.handle(":owner!o@h MODE #prefix -q+h owner voice");
            window.showNames();
            assertEquals("Users: &admin, %voice, %half,  owner,  vixer_", Phone.lastText(window));
        } finally {
            server.handle(":irc.localhost 001 vixer :Welcome");
            ServerInfo.prefixes = "@+";
            ServerInfo.prefixModes = "ov";
        }
    }

    @Test
    public void theOwnJoinOpensAChannelWindowAndAsksForItsModesAndLists() {
        ChatWindow window = join("#join", "@vixer +bob amy bob");
        assertEquals(window, canvas.currentWindow);
        assertEquals(1, window.getType());
        assertEquals("MODE #join\r\nMODE #join +b\r\nMODE #join +e\r\n", Phone.takeSent());
        assertEquals("Users: @vixer, +bob,  amy", Phone.lastText(window));
        assertEquals(" [3]", window.countLabel);
    }

    @Test
    public void joinsPartsKicksQuitsAndNickChangesKeepTheNamesRight() {
        ChatWindow window = join("#crowd", "@vixer bob amy");
        ChatWindow other = join("#other", "vixer amy");
        server.handle(":carl!c@h JOIN #crowd");
        assertEquals("* carl has joined", Phone.lastText(window));
        server.handle(":carl!c@h NICK :karl");
        assertEquals("* carl is now known as karl", Phone.lastText(window));
        server.handle(":bob!b@h PART #crowd :bye");
        assertEquals("* bob has left", Phone.lastText(window));
        server.handle(":vixer!v@h KICK #crowd karl :behave");
        assertEquals("* karl was kicked by vixer (behave)", Phone.lastText(window));
        server.handle(":amy!a@h QUIT :gone");
        assertEquals("* amy has quit (gone)", Phone.lastText(other));
        assertEquals("[\u0002vixer]", window.names.toString());
        assertEquals("[\u0000vixer]", other.names.toString());

        window.addBan("x!*@*", "vixer");
        server.handle(":op!o@h KICK #crowd vixer :out");
        assertEquals(0, window.names.size());
        assertEquals(0, window.bans.size());
        server.handle(":vixer!v@h PART #other");
        assertEquals(0, other.names.size());
        assertEquals(" [0]", other.countLabel);
    }

    @Test
    public void modesSetStatusesBansExceptsAndTheModeLine() {
        ChatWindow window = join("#modes", "@vixer bob amy");
        Phone.takeSent();
        server.handle(":irc.localhost 324 vixer #modes +ntl 10");
        assertEquals("+ntl 10", window.modeLine);
        server.handle(":vixer!v@h MODE #modes +o-o+v bob vixer amy");
        assertEquals("[\u0002bob, \u0001amy, \u0000vixer]", window.names.toString());
        assertEquals("* vixer sets mode +o-o+v bob vixer amy", Phone.lastText(window));
        server.handle(":bob!b@h MODE #modes +be-n bad!*@* good!*@*");
        assertEquals("[bad!*@* bob]", window.bans.toString());
        assertEquals("[good!*@* bob]", window.excepts.toString());
        assertEquals("+tl 10", window.modeLine);
        assertEquals("", Phone.takeSent());
        server.handle(":bob!b@h MODE #modes +mi");
        assertEquals("MODE #modes\r\n", Phone.takeSent());
        server.handle(":irc.localhost 367 vixer #modes a!*@* amy 1700000000");
        server.handle(":irc.localhost 348 vixer #modes c!*@* amy 1700000000");
        assertEquals("[a!*@* amy, bad!*@* bob]", window.bans.toString());
        assertEquals("[c!*@* amy, good!*@* bob]", window.excepts.toString());
    }

    @Test
    public void theTopicIsSetByItsReplyAndByTopic() {
        ChatWindow window = join("#topic", "vixer");
        server.handle(":irc.localhost 332 vixer #topic :Old news");
        assertEquals("Old news", window.topic);
        server.handle(":bob!b@h TOPIC #topic :Fresh news");
        assertEquals("Fresh news", window.topic);
        assertEquals("* bob sets the topic to Fresh news", Phone.lastText(window));
    }

    @Test
    public void messagesGoToTheirChannelOrAQueryAndHighlightsAreRaised() {
        ChatWindow window = join("#talk", "vixer bob");
        ChatWindow status = canvas.statusWindow;
        server.handle(":bob!b@h PRIVMSG #talk :\u000304hello\u0003 all");
        assertEquals("<bob> hello all", Phone.lastText(window));
        assertTrue(window.unreadLevel < 3);
        server.handle(":bob!b@h PRIVMSG #talk :\u0001ACTION waves at vixer\u0001");
        assertEquals("* bob waves at vixer", Phone.lastText(window));
        assertEquals(3, window.unreadLevel);
        server.handle(":bob!b@h NOTICE #talk :a notice");
        assertEquals("-bob- a notice", Phone.lastText(window));

        assertNull(canvas.findWindow("amy"));
        server.handle(":amy!a@h PRIVMSG vixer :psst");
        ChatWindow query = canvas.findWindow("amy");
        assertEquals(2, query.getType());
        assertEquals("<amy> psst", Phone.lastText(query));
        assertEquals(window, canvas.currentWindow);
        server.handle(":irc.localhost NOTICE vixer :*** server notice");
        assertEquals("*** server notice", Phone.lastText(status));
    }

    @Test
    public void writingSendsToTheWindowOrAsARawCommand() {
        ChatWindow window = join("#write", "vixer");
        Phone.takeSent();
        canvas.send("hello %b%there%b%");
        assertEquals("PRIVMSG #write :hello \u0002there\u0002\r\n", Phone.takeSent());
        assertEquals("<vixer> hello there", Phone.lastText(window));
        canvas.send("/mode #write +t");
        assertEquals("mode #write +t\r\n", Phone.takeSent());
    }

    @Test
    public void listOpensTheChannelListWindowThatItsRepliesFill() {
        canvas.showWindow(canvas.statusWindow);
        canvas.send("/list");
        assertEquals("list\r\n", Phone.takeSent());
        ChatWindow list = canvas.currentWindow;
        assertEquals("Channels", list.windowName);
        assertEquals("Asking the server for its channels...", Phone.lastText(list));
        server.handle(":irc.localhost 322 vixer #a 3 :All about a");
        assertEquals("#a [3] All about a", Phone.lastText(list));
    }
}
