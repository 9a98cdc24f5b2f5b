/*
 * Lists the locations of one product as numbered pages of distance and price rows, or shows a
 * notice when every record's distance is 0. layout sizes the pages from font heights, paint draws
 * the current page and swaps the soft commands according to the page's position, and keys 1 to 9
 * open the record on that row of the page. Key 0 re-sorts the records in place by distance or by
 * price; '#', Next and See More turn pages forward, and Back turns back. Opening a record and
 * leaving the screen both go through the navigator's handleEvent.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class StoreListScreen extends MenuCanvas implements CommandListener {
    public AppController navigator;

    /**
     * Records are shown and sorted in place, and the sortedByDistance flag is kept on the bundle
     * itself.
     */
    public ProductBundle results;

    /**
     * Rows per page are the lines left after the header, the column header and the footer: a
     * 160-pixel screen with glyph heights 14, 14 and 16 gives (160 - 44) / 14 = 8.
     */
    public final void layout() {
        rowsPerPage = (screenHeight - (getDefaultStyle().glyphHeight
                + getBoldStyle().glyphHeight + getTitleStyle().glyphHeight))
                / getBoldStyle().glyphHeight;

        // At most nine rows, since only keys 1 to 9 pick a row.
        if (rowsPerPage > 9)
            rowsPerPage = 9;
        // Rounds the page count up: 20 records at 8 rows give 2 pages plus 1 for the remaining 4.
        pageCount = results.records.length / rowsPerPage;
        if (results.records.length % rowsPerPage > 0)
            ++pageCount;
        pageIndex = 0;
        selectedIndex = 0;
    }

    /**
     * These three stay -1 until layout runs in the constructor.
     */
    public int rowsPerPage = -1;

    public int pageIndex = -1;

    public int pageCount = -1;

    /**
     * The first page uses Prev to leave the screen; later pages use Back to go back one page.
     */
    public Command prevCommand = null;

    public Command seeMoreCommand = null;

    public Command backCommand = null;

    public Command nextCommand = null;

    public Command continueCommand = null;

    public String title;

    public StoreListScreen(AppController navigator, ProductBundle results) {
        this.navigator = navigator;
        this.results = results;

        // The title is cut to 45 characters plus ".." only when it is longer than that and there
        // are more than five records.
        title = this.results.header.value;
        if (title.length() > 45 && this.results.records.length > 5) {
            title = title.substring(0, 45) + "..";
        }

        // Stays true unless some record has a nonzero distance, so an empty list or one with only
        // online offers shows the notice.
        noResults = true;
        for (int i = 0; i < this.results.records.length; ++i)
            if (this.results.records[i].distance != 0) {
                noResults = false;
                break;
            }

        layout();

        prevCommand = ensureCommand(prevCommand, "Prev", Command.BACK, 1);
        continueCommand = ensureCommand(nextCommand, "Continue", Command.OK,
                1);

        setCommandListener(this);
    }

    // toggles between sorting by distance and by price
    public final void sortResults() {
        // Bubble sort: passes repeat until one makes no swap, and the strict > keeps equal keys in
        // their order. Distances 300, 100, 200 become 100, 200, 300 in one pass, and a second pass
        // with no swap ends the loop.
        boolean changed;
        if (!results.sortedByDistance) {
            do {
                changed = false;
                for (int i = 0; i < results.records.length - 1; ++i) {
                    if (results.records[i].distance > results.records[i + 1].distance) {
                        CacheEntry x = results.records[i + 1];
                        results.records[i + 1] = results.records[i];
                        results.records[i] = x;
                        changed = true;
                    }
                }
            } while (changed);
        } else {
            do {
                changed = false;
                for (int i = 0; i < results.records.length - 1; ++i) {
                    if (results.records[i].price > results.records[i + 1].price) {
                        CacheEntry x = results.records[i + 1];
                        results.records[i + 1] = results.records[i];
                        results.records[i] = x;
                        changed = true;
                    }
                }
            } while (changed);
        }

        // The flag is flipped after sorting, so it names the order now in place, and paint offers
        // the other one.
        results.sortedByDistance = !results.sortedByDistance;
    }

    public boolean noResults = true;

    public final void paint(Graphics g) {
        marginRight = 0;
        marginLeft = 0;

        graphics = g;

        beginFrame();
        alignment = -1;
        drawTextAligned(results.header.value, true);

        // The notice replaces the list until Continue clears noResults.
        if (noResults) {
            alignment = 0;
            drawText("No Local Results");
            alignment = -1;
            drawText("");
            useBoldStyle();
            drawText("Ask your favorite stores to list their products with ShopLocator at www.shoplocator.example");
            drawText("");
            drawText("Hit Continue to view Online Results");

            prevCommand = ensureCommand(prevCommand, "Prev", Command.BACK, 1);

            endFrame();
            return;
        }

        useBoldStyle();
        marginRight = 2;
        marginLeft = 2;
        drawLabeledRow(results.records.length + "", "Locations", "Price");
        // optionsTop, optionsBottom, optionHeight and optionCount describe the rows just drawn,
        // for drawSelection.
        optionsTop = lineY;

        // offer indexes the whole array from the page's first record, while i counts rows on the
        // page, including skipped null records, so each digit shown matches openStore's
        // arithmetic.
        int offer = pageIndex * rowsPerPage, i = 0;
        for (; offer < results.records.length && i < rowsPerPage; ++offer, ++i) {
            if (results.records[offer] == null) {
                continue;
            }

            // Price 999 and distance 5 give "$9.99" and "0.05 miles"; a distance of 0 or less
            // reads online.
            long price = results.records[offer].price;
            short distance = results.records[offer].distance;

            String priceString = ".";
            if (price % 100 < 10)
                priceString = ".0";
            priceString = (price / 100) + priceString + (price % 100);

            String distString;
            if (distance > 0) {
                distString = ".";
                if (distance % 100 < 10)
                    distString = ".0";
                distString = (distance / 100) + distString + (distance % 100) + " miles";
            } else
                distString = "online";

            drawLabeledRow((i + 1) + ")", distString, "$" + priceString);
        }

        optionsBottom = lineY;
        optionHeight = currentStyle.glyphHeight;
        optionCount = i;

        alignment = 0;
        verticalMode = 1;
        useDefaultStyle();
        marginRight = 0;
        marginLeft = 0;
        resetX();
        String sortOption = "0) Sort by Distance";
        if (results.sortedByDistance)
            sortOption = "0) Sort by Price";
        drawLabeledRowAligned(sortOption, "", "p" + (pageIndex + 1) + "/"
                + pageCount, true);
        verticalMode = 0;

        // Prev on the first page, Back on the others; See More on the first page and Next on
        // middle pages while more pages follow, and neither on the last page.
        if (pageIndex == 0) {
            backCommand = clearCommand(backCommand);
            prevCommand = ensureCommand(prevCommand, "Prev", Command.BACK, 1);
        } else {
            prevCommand = clearCommand(prevCommand);
            backCommand = ensureCommand(backCommand, "Back", Command.BACK, 1);
        }
        if (pageIndex < pageCount - 1) {
            if (pageIndex == 0) {
                nextCommand = clearCommand(nextCommand);
                continueCommand = clearCommand(continueCommand);
                seeMoreCommand = ensureCommand(seeMoreCommand, "See More",
                        Command.OK, 1);
            } else {
                seeMoreCommand = clearCommand(seeMoreCommand);
                continueCommand = clearCommand(continueCommand);
                nextCommand = ensureCommand(nextCommand, "Next", Command.OK,
                        1);
            }
        } else {
            seeMoreCommand = clearCommand(seeMoreCommand);
            nextCommand = clearCommand(nextCommand);
        }

        drawSelection();

        endFrame();
    }

    /**
     * Maps a row digit to its record: with 8 rows per page, row 3 on page index 1 is record 2 + 8
     * = 10; digits beyond the page or the array do nothing.
     */
    public final void openStore(int row) {
        int index = row - 1 + rowsPerPage * pageIndex;
        if (row <= rowsPerPage && index < results.records.length) {
            navigator.handleEvent(AppController.PRODUCT_SELECT, results.records[index]);
        }
    }

    public final void keyReleased(int keyCode) {
        // Navigation keys are handled first; fire on the highlighted row is then turned into that
        // row's digit.
        if (handleNavigationKey(keyCode))
            return;

        int index = selectDigitOnFire(keyCode);
        if (index != -1)
            keyCode = index;

        switch (keyCode) {
        case '0':
            // Sorting keeps pageIndex, so the same page number now shows a slice of the new order.
            sortResults();

            repaint();
            break;

        case '1':
            openStore(1);
            return;

        case '2':
            openStore(2);
            return;

        case '3':
            openStore(3);
            return;

        case '4':
            openStore(4);
            return;

        case '5':
            openStore(5);
            return;

        case '6':
            openStore(6);
            return;

        case '7':
            openStore(7);
            return;

        case '8':
            openStore(8);
            return;

        case '9':
            openStore(9);
            return;

        // '#' only pages forward; going back a page is done with the Back command.
        case '#':
            if (pageIndex < pageCount - 1) {
                ++pageIndex;
                selectedIndex = 0;
                repaint();
                return;
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // When the filter claims a command, the selected row's digit is replayed through
        // keyReleased.
        if (CommandFilter.isHandled(this, c)) {
            keyReleased(digitForSelection());
            return;
        }

        if (noResults) {
            if (c == prevCommand) {
                navigator.handleEvent(AppController.BACK);
                return;
            }
            // Continue dismisses the notice and shows the list.
            if (c == continueCommand) {
                noResults = false;

                continueCommand = clearCommand(continueCommand);
                repaint();
            }
            return;
        }

        if (c == prevCommand) {
            navigator.handleEvent(AppController.BACK);
            return;
        }
        // Back steps one page back; Next and See More step one page forward, and each resets the
        // selection to the first row.
        if (c == backCommand) {
            if (pageIndex > 0) {
                --pageIndex;
                selectedIndex = 0;
                repaint();
                return;
            }
        } else if (c == nextCommand || c == seeMoreCommand) {
            if (pageIndex < pageCount - 1) {
                ++pageIndex;
                selectedIndex = 0;
                repaint();
                return;
            }
        }
    }
}
