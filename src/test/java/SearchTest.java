import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Search, its results and a product's offers, against the stand-in server. */
public class SearchTest extends WithServer {

    @Test
    public void resultsShowTheCheapestPriceAndPage() throws Exception {
        AppController app = Phone.skipToMenu();
        Phone.search(app, "ACME", "62701");
        String page1 = Phone.waitFor("11 Products Min Price");
        assertTrue(page1.contains("1) Acme Desk Lamp $21 "));
        assertTrue(page1.contains("9) Acme Garden Hose $27 "));
        assertTrue(page1.contains("p1/2"));
        assertEquals("[Prev][See More]", Phone.commands());

        Phone.command("See More");
        String page2 = Phone.waitFor("p2/2");
        assertTrue(page2.contains("1) Acme Ceiling Fan $99 2) Acme Gift Card $25 0) Home"));
        assertEquals("[Back]", Phone.commands());
        Phone.command("Back");
        Phone.waitFor("p1/2");

        Phone.command("Prev");
        assertTrue(Phone.shows(((SearchScreen) app.searchScreen).form));
        assertEquals("62701", app.settings.lastZip);
    }

    @Test
    public void noMatchAndBadSearch() throws Exception {
        AppController app = Phone.skipToMenu();
        Phone.search(app, "zzzz", "62701");
        Phone.waitFor("No products matched.");
        Phone.press('0');
        Phone.waitFor("1) My Shopping List");

        Phone.search(app, "lamp", "6270");
        Phone.waitFor("Bad Search");
        Phone.press('5');
        assertTrue(Phone.shows(((SearchScreen) app.searchScreen).form));
    }

    @Test
    public void offersSortByDistanceThenPrice() throws Exception {
        AppController app = Phone.skipToMenu();
        Phone.search(app, "desk lamp", "62701");
        Phone.waitFor("1 Products");
        Phone.press('1');
        String byPrice = Phone.waitFor("4 Locations Price");
        assertTrue(byPrice.contains("1) online $21.99 2) 2.81 miles $22.99 3) 0.01 miles $24.99 "
                + "4) 61.69 miles $25.99 0) Sort by Distance"));

        Phone.press('0');
        String byDistance = Phone.waitFor("0) Sort by Price");
        assertTrue(byDistance.contains("1) online $21.99 2) 0.01 miles $24.99 3) 2.81 miles $22.99 "));
        Phone.press('0');
        assertTrue(Phone.waitFor("0) Sort by Distance").contains("2) 2.81 miles $22.99 "));

        Phone.command("Prev");
        Phone.waitFor("1) Acme Desk Lamp");
    }

    @Test
    public void anOnlineOnlyProductHasNoLocalResultsUntilContinue() throws Exception {
        AppController app = Phone.skipToMenu();
        Phone.search(app, "gift", "62701");
        Phone.waitFor("1) Acme Gift Card $25");
        Phone.press('1');
        Phone.waitFor("Hit Continue to view Online Results");
        assertTrue(Phone.text((MenuCanvas) Phone.display().getCurrent()).contains("No Local Results"));
        Phone.command("Continue");
        assertTrue(Phone.waitFor("1 Locations").contains("1) online $25.00"));
    }
}
