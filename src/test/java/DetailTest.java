import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An offer's detail and its options menu, against the stand-in server. */
public class DetailTest extends WithServer {

    /** Searches "desk lamp" near 62701 and opens the offer of Capitol Hardware. */
    static ProductDetailScreen openDeskLamp(AppController app) throws Exception {
        Phone.search(app, "desk lamp", "62701");
        Phone.waitFor("1 Products");
        Phone.press('1');
        Phone.waitFor("3) 0.01 miles $24.99");
        Phone.press('3');
        Phone.waitFor("Store Capitol Hardware");
        return app.detailScreen;
    }

    static String option(char digit, String shows) throws Exception {
        Phone.press('0');
        Phone.press(digit);
        return Phone.waitFor(shows);
    }

    @Test
    public void eachOptionShowsItsRows() throws Exception {
        AppController app = Phone.skipToMenu();
        final ProductDetailScreen detail = openDeskLamp(app);
        String product = Phone.waitFor("Acme Desk Lamp Store Capitol Hardware Price $24.99 Color Black In Stock Yes "
                + "Distance 0.01 miles Address 100 Monroe St Springfield, IL 62701 Message Sale ends Sunday.");
        assertTrue(product.endsWith("0) Options Menu "));

        Phone.press('0');
        Phone.waitFor("7) Search More Locations");
        Phone.press('6');
        String store = Phone.waitFor("Phone 217-555-0100 Hours Mon-Sat 8am-8pm");
        assertFalse(store.contains("Price"));

        option('3', "Return Policy Unused items within 30 days with the receipt.");
        option('1', "Hours Mon-Sat 8am-8pm");

        // the street map, and back to the store details
        option('2', "Address 100 Monroe St Springfield, IL 62701");
        assertTrue(Phone.until(() -> detail.mapImage != null));
        assertEquals(120, detail.mapImage.getWidth());
        assertTrue(Phone.until(() -> !Phone.waitFor("Address").contains("Downloading street map")));
        // the map's answer may come a byte at a time: one byte is not all of it
        SyncRequest split = new SyncRequest(null);
        byte[] answer = ByteUtils.packFields("w*3", new Object[] {new Integer(3), new byte[] {1, 2, 3}});
        split.onData(answer, 1);
        assertNull(split.payload);
        split.onData(ByteUtils.dropBytes(answer, 1), 4);
        assertEquals(3, split.payload.length);
        option('1', "Hours Mon-Sat 8am-8pm");
        option('4', "Price $24.99");

        option('4', "Mfg Acme Lighting MFP Acme Brand Acme UPC 012345678905 SKU DL-100 "
                + "Desc LED desk lamp with a flexible neck. More Info Bulb included.");
        option('2', "Acme Desk Lamp");
        assertTrue(Phone.until(() -> detail.productImage != null));
        assertEquals(64, detail.productImage.getWidth());
        option('1', "Price $24.99");

        option('5', "Address 100 Monroe St");
        assertFalse(Phone.waitFor("Address").contains("Price"));
        option('2', "Price $24.99");

        Phone.command("Prev");
        Phone.waitFor("4 Locations Price");
    }

    @Test
    public void searchMoreLocationsCallStoreAndAnUnregisteredSave() throws Exception {
        AppController app = Phone.skipToMenu();
        ProductDetailScreen detail = openDeskLamp(app);

        Phone.press('0');
        Phone.press('7');
        SearchScreen more = (SearchScreen) app.searchScreen;
        assertTrue(Phone.shows(more.form));
        assertEquals("Acme Desk Lamp", more.searchField.getString());
        Phone.command("Back");
        assertTrue(Phone.shows(detail));

        option('2', "Call Store Capitol Hardware Preparing to call 217-555-0100");
        Phone.command("Back");
        assertTrue(Phone.shows(detail));

        Phone.command("Save");
        Phone.waitFor("In order to enable all the features you must register.");
    }
}
