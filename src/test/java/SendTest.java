import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Send to Friend and Email Product Link, through the stand-in server. */
public class SendTest extends WithServer {

    @Test
    public void sendToARegisteredFriend() throws Exception {
        Phone.register("2175550600");
        final AppController app = Phone.register("2175550601");
        DetailTest.openDeskLamp(app);
        Phone.press('0');
        Phone.press('1');
        assertEquals("Sending: Acme Desk Lamp", Phone.showing(Form.class).getTitle());
        Phone.ui(() -> {
            ((FriendSendScreen) app.friendScreen).toField.setString("2175550600");
            ((FriendSendScreen) app.friendScreen).messageField.setString("For your desk.\nSee you at the store on Sunday");
        });
        Phone.command("Send");
        Phone.waitFor("Send to Friend Result \"Acme Desk Lamp\" is now in the shopping list of 2175550600.");
        assertTrue(Phone.until(() -> ((SendToFriendScreen) app.friendScreen).sent));
        Phone.command("OK");
        Phone.waitFor("Store Capitol Hardware");

        // the friend, after their own sync
        AppController friend = Phone.register("2175550600");
        Phone.press('1');
        Phone.waitFor("1 Products Price 1) Acme Desk Lamp $24");
        ItemRecord item = friend.shoppingListScreen.visibleItems[0];
        assertEquals("F+", item.getTypeLabel());
        assertEquals("For your desk.\nSee you at the store on Sunday", item.message);
        Phone.press('1');
        Phone.waitFor("Sender 2175550601 Store Capitol Hardware");
        Phone.press('#');
        Phone.waitFor("Message For your desk");
        assertEquals("F", item.getTypeLabel());
    }

    @Test
    public void emailProductLink() throws Exception {
        final AppController app = Phone.register("2175550602");
        Phone.search(app, "desk lamp", "62701");
        Phone.waitFor("1 Products");
        Phone.press('1');
        Phone.waitFor("1) online $21.99");
        Phone.press('1');
        Phone.waitFor("Distance Online");
        for (String to : new String[] {"pat@example.com", "pat"}) {
            Phone.press('0');
            Phone.press('2');
            assertEquals("Email: Acme Desk Lamp", Phone.showing(Form.class).getTitle());
            Phone.ui(() -> ((EmailComposer) app.emailScreen).toField.setString(to));
            Phone.command("Send");
            Phone.waitFor(to.equals("pat") ? "Could not send: \"pat\" is not an e-mail address."
                    : "Send Email Result A link to \"Acme Desk Lamp\" was e-mailed to pat@example.com.");
            assertTrue(Phone.until(() -> ((EmailResultScreen) app.emailScreen).resultShown));
            Phone.command("OK");
            Phone.waitFor("Distance Online");
        }
    }
}
