import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Registration and the session sync against the stand-in server. */
public class SessionTest extends WithServer {

    @Test
    public void registerThenSync() throws Exception {
        AppController app = Phone.register("2175550101");
        SessionManager s = app.settings;
        assertTrue(s.registered);
        assertEquals("2175550101", s.mobileNumber);
        assertTrue(s.isSessionValid());
        assertFalse(java.util.Arrays.equals(new byte[4], s.userId));

        // the same number again gets the same ids
        byte[] userId = s.userId;
        app = Phone.register("2175550101");
        assertArrayEquals(userId, app.settings.userId);
    }

    @Test
    public void aNumberOfAnotherLengthIsRefused() throws Exception {
        Phone.restart(true);
        Phone.waitFor("Register Your Phone");
        // a leading 1 is dropped: nine digits go
        Phone.type("1217555010");
        Phone.text((MenuCanvas) Phone.display().getCurrent());
        Phone.command("Register");
        Phone.waitFor("Could not register this number.");
        assertEquals("[Skip]", Phone.commands());
    }

    @Test
    public void aRejectedSyncEndsInSessionSetupFailed() throws Exception {
        Phone.register("2175550102");
        // a server that has forgotten the user
        Phone.startServer();
        Phone.press('1');
        Phone.waitFor("Session Setup Failed");
        Phone.press('5');
        Phone.waitFor("1) My Shopping List");
    }

    @Test
    public void anAnswerCutShortInItsHeaderKeepsTheIds() throws Exception {
        AppController app = Phone.register("2175550103");
        byte[] userId = app.settings.userId;
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 10);
            ex.getResponseBody().write(new byte[10]);
            ex.close();
        });
        cut.start();
        String host = HttpClient.host;
        HttpClient.host = "http://127.0.0.1:" + cut.getAddress().getPort();
        try {
            Phone.press('1');
            Phone.waitFor("Session Setup Failed");
        } finally {
            HttpClient.host = host;
            cut.stop(0);
        }
        assertArrayEquals(userId, app.settings.userId);
    }
}
