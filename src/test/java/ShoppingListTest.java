import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** My Shopping List, kept on the stand-in server: save, open, page, delete. */
public class ShoppingListTest extends WithServer {

    /** From the search results: opens the product of this row, its first offer, and saves it. */
    static void saveFirstOffer(char row) throws Exception {
        Phone.press(row);
        Phone.waitFor("Locations Price");
        Phone.press('1');
        Phone.waitFor("Price $");
        Phone.command("Save");
        Phone.waitFor("to My Shopping List?");
        Phone.command("Save");
        Phone.waitFor("saved to My Shopping List");
    }

    @Test
    public void saveThenOpenFromTheList() throws Exception {
        AppController app = Phone.register("2175550500");
        DetailTest.openDeskLamp(app);
        Phone.command("Save");
        Phone.waitFor("Save `Acme Desk Lamp' at `Capitol Hardware' to My Shopping List?");
        // Cancel gives the product its commands back
        Phone.command("Cancel");
        Phone.waitFor("Store Capitol Hardware");
        assertEquals("[Prev][Save]", Phone.commands());
        Phone.command("Save");
        Phone.waitFor("to My Shopping List?");
        // painted again, a screen keeps its commands: MicroEmulator repaints on each change of them
        ProductDetailScreen detail = (ProductDetailScreen) Phone.display().getCurrent();
        Command cancel = detail.cancelCommand;
        Phone.text(detail);
        assertSame(cancel, detail.cancelCommand);
        Phone.command("Save");
        Phone.waitFor("0) My Shopping List");
        Command home = detail.homeCommand;
        Phone.text(detail);
        assertSame(home, detail.homeCommand);
        Phone.press('0');
        Phone.waitFor("My Shopping List 1 Products Price 1) Acme Desk Lamp $24");
        assertEquals(1, app.shoppingListScreen.visibleItems.length);
        assertEquals("M", app.shoppingListScreen.visibleItems[0].getTypeLabel());

        Phone.press('1');
        Phone.waitFor("Acme Desk Lamp Date " + ByteUtils.formatMonthDay(System.currentTimeMillis())
                + " Sender Myself Store Capitol Hardware Price $24.99");
        Phone.command("Prev");
        Phone.waitFor("1 Products Price");
    }

    @Test
    public void pagesAndDeletes() throws Exception {
        AppController app = Phone.register("2175550501");
        Phone.search(app, "acme", "62701");
        Phone.waitFor("11 Products");
        for (char row = '1'; row <= '9'; row++) {
            saveFirstOffer(row);
            if (row < '9') {
                Phone.command("Prev");
                Phone.command("Prev");
                Phone.command("Prev");
                Phone.waitFor("11 Products");
            }
        }
        Phone.press('0');
        String page1 = Phone.waitFor("9 Products Price");
        assertTrue(page1.contains("1) Acme Desk Lamp $21 2) Acme Floor Lamp $57"));
        assertTrue(page1.contains("8) Acme Hammer $11 0) Options Menu"));
        assertEquals("[Home][See More]", Phone.commands());
        Phone.command("See More");
        Phone.waitFor("9 Products Price 1) Acme Garden Hose $27 0)");
        assertEquals("[Prev]", Phone.commands());
        Phone.command("Prev");
        Phone.waitFor("8) Acme Hammer");

        Phone.press('0');
        Phone.waitFor("1) Personalize 2) Delete Mode");
        Phone.press('2');
        Phone.waitFor("Delete Products Select Products to Delete");
        Phone.press('2');
        Phone.command("Delete");
        String left = Phone.waitFor("8 Products Price");
        assertTrue(left.contains("1) Acme Desk Lamp $21 2) Acme Coffee Maker $35"));

        // a server that has lost the item answers nothing: that is not cached, and Exit still writes the cache
        Phone.startServer();
        Phone.press('1');
        assertTrue(Phone.until(() -> !app.store.running));
        Phone.command("Prev");
        Phone.waitFor("8 Products Price");

        Phone.press('0');
        Phone.press('2');
        Phone.press('0');
        Phone.waitFor("3) Delete All Items");
        Phone.press('3');
        Phone.waitFor("Are you sure you want to delete all items in your shopping list?");
        Phone.command("Yes");
        Phone.waitFor("My Shopping List 0 Products Price");
        assertEquals(0, app.shoppingListScreen.visibleItems.length);
        Phone.command("Home");
        Phone.command("Exit");
        Phone.relaunch();
    }
}
