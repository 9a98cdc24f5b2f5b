import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

/** What the phone keeps: Personalize, Recently Viewed and Exit, with the stand-in server. */
public class KeptTest extends WithServer {

    @Test
    public void personalize() throws Exception {
        final AppController app = Phone.register("2175550700");
        Phone.press('4');
        Phone.showing(javax.microedition.lcdui.Form.class);
        Phone.ui(() -> {
            PersonalizeScreen p = app.profileScreen;
            p.firstName.setString("Ann");
            p.lastName.setString("Lee");
            p.email.setString("ann@example.com");
            p.zipCode.setString("62704");
            p.distance.setString("25");
        });
        Phone.command("Save");
        Phone.waitFor("4) Personalize");

        SessionManager stored = new SessionManager();
        assertEquals("Ann Lee ann@example.com 62704 25", stored.firstName + " " + stored.lastName + " "
                + stored.email + " " + stored.lastZip + " " + stored.lastDistance);

        // the next sync carries the profile; what the server answers back is what the phone keeps
        Phone.press('1');
        Phone.waitFor("My Shopping List 0 Products");
        SessionManager s = app.settings;
        assertTrue(s.isSessionValid());
        assertEquals("Ann Lee ann@example.com 62704 25",
                s.firstName + " " + s.lastName + " " + s.email + " " + s.lastZip + " " + s.lastDistance);
    }

    @Test
    public void recentlyViewedNewestFirstAndAfterARestart() throws Exception {
        AppController app = Phone.skipToMenu();
        Phone.search(app, "acme", "62701");
        Phone.waitFor("11 Products");
        Phone.press('1');
        Phone.waitFor("4 Locations");
        Phone.press('1');
        Phone.waitFor("Acme Desk Lamp Store ShopLocator Online");
        Phone.command("Prev");
        Phone.command("Prev");
        Phone.waitFor("11 Products");
        Phone.press('4');
        Phone.waitFor("2 Locations");
        Phone.press('1');
        Phone.waitFor("Acme Toaster Store ShopLocator Online");
        Phone.command("Prev");
        Phone.command("Prev");
        Phone.press('0');
        Phone.waitFor("4) Personalize");

        Phone.press('3');
        Phone.waitFor("Recently Viewed 1) Acme Toaster 2) Acme Desk Lamp");
        // opened without a request: the server is down
        Phone.stopServer();
        Phone.press('1');
        Phone.waitFor("Acme Toaster Store ShopLocator Online Price $18.99");
        Phone.command("Prev");
        Phone.waitFor("Recently Viewed 1) Acme Toaster");
        Phone.command("Back");
        Phone.waitFor("4) Personalize");

        Phone.command("Exit");
        Phone.relaunch();
        Phone.waitFor("Register Your Phone");
        Phone.command("Skip");
        Phone.press('3');
        Phone.waitFor("Recently Viewed 1) Acme Toaster 2) Acme Desk Lamp");
        Phone.startServer();
    }

    @Test
    public void exitWritesTheSettingsAndTheCache() throws Exception {
        AppController app = Phone.register("2175550701");
        Phone.search(app, "hammer", "62704");
        Phone.waitFor("1) Acme Hammer");
        Phone.press('1');
        Phone.waitFor("2 Locations");
        Phone.press('1');
        Phone.waitFor("Acme Hammer Store");
        Phone.command("Prev");
        Phone.command("Prev");
        Phone.press('0');
        Phone.waitFor("4) Personalize");
        Phone.command("Exit");

        app = Phone.relaunch();
        Phone.waitFor("1) My Shopping List");
        assertEquals("62704", app.settings.lastZip);
        assertEquals("2175550701", app.settings.mobileNumber);
        int details = 0;
        for (Enumeration keys = app.store.entries.keys(); keys.hasMoreElements();) {
            details += ((ByteKey) keys.nextElement()).bytes[0] == 3 ? 1 : 0;
        }
        assertEquals(1, details);
    }
}
