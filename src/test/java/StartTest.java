import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;

/** The first start, registration and the main menu, with no server answering. */
public class StartTest {

    @Test
    public void firstStartAsksForTheNumber() throws Exception {
        AppController app = Phone.restart(true);
        RegistrationScreen reg = app.registerScreen;
        assertTrue(Phone.shows(reg));
        Phone.waitFor("Register Your Phone");
        assertEquals("[Skip]", Phone.commands());

        Phone.type("212555123");
        assertTrue(Phone.text(reg).contains("212-555-123"));
        assertEquals("[Del]", Phone.commands());

        Phone.press('4');
        assertTrue(Phone.text(reg).contains("212-555-1234"));
        assertEquals("[Del][Register]", Phone.commands());

        Phone.command("Del");
        assertTrue(Phone.text(reg).contains("212-555-123\n"));
        assertEquals("[Del]", Phone.commands());
    }

    @Test
    public void skipLeadsToTheMainMenuAndItsKeys() throws Exception {
        AppController app = Phone.restart(true);
        Phone.waitFor("Register Your Phone");
        Phone.command("Skip");
        MainMenuScreen home = app.homeScreen;
        assertTrue(Phone.shows(home));
        String menu = Phone.waitFor("1) My Shopping List");
        assertTrue(menu.contains("2) Search for Products"));
        assertTrue(menu.contains("3) Recently Viewed"));
        assertTrue(menu.contains("4) Personalize"));

        // 1 and 4 ask an unregistered user to register; Skip comes back
        for (char k : new char[] {'1', '4'}) {
            Phone.press(k);
            assertTrue(Phone.waitFor("Register Your Phone").contains("free registration"));
            Phone.command("Skip");
            assertTrue(Phone.shows(home));
        }

        Phone.press('2');
        SearchScreen search = (SearchScreen) app.searchScreen;
        assertTrue(Phone.shows(search.form));
        Phone.command("Back");
        assertTrue(Phone.shows(home));

        Phone.press('3');
        Phone.waitFor("No products have been viewed");
        Phone.command("Back");
        assertTrue(Phone.shows(home));

        Phone.press('0');
        Phone.press('9');
        assertTrue(Phone.shows(home));
        Phone.press('*');
        assertEquals("Shopper Help", ((Alert) Phone.showing(Alert.class)).getTitle());
    }

    @Test
    public void registerWithNoServerEndsInRegistrationError() throws Exception {
        AppController app = Phone.restart(true);
        Phone.waitFor("Register Your Phone");
        Phone.type("2125551234");
        Phone.text(app.registerScreen);
        Phone.command("Register");
        Phone.waitFor("Registration Error");
        assertEquals("[Skip]", Phone.commands());
        Command skip = app.registerScreen.skipCommand;
        Phone.text(app.registerScreen);
        assertSame(skip, app.registerScreen.skipCommand);
        Phone.command("Skip");
        assertTrue(Phone.shows(app.homeScreen));
    }
}
