/*
 * Shows the saved shopping list one page at a time, with a type icon on each row, and lets the
 * user open an item, page through the list or delete items. items holds every loaded record.
 * refreshVisibleItems copies those whose kind is not 99 into visibleItems and recounts the pages;
 * paint and selectItem index only visibleItems. Deletion takes two steps: delete mode toggles each
 * row's deleted flag, then deleteSelected gives flagged records kind 99, saves all of items and
 * refreshes. paint rebuilds the soft commands on every frame from deleteMode, confirmDeleteAll and
 * currentPage, while commandAction and keyReleased change that state and repaint.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shopping list canvas screen.
 * Renders the shopping list, supports type icons, paging, and context menu.
 */
public final class ShoppingListScreen extends MenuCanvas implements CommandListener {

    // --- Controller ---
    public AppController controller;
    /**
     * Loads the list in the constructor and saves it after a deletion or an opened item.
     */
    public SessionManager dataStore;

    // --- Commands / menu state ---
    public Command homeCommand = null;
    public Command moreCommand = null;
    public Command prevCommand = null;
    public Command nextCommand = null;
    public Command cancelCommand = null;
    public Command deleteCommand = null;
    public Command yesCommand = null;

    /**
     * Every loaded record, including those given kind 99; this whole array is what gets saved.
     */
    public ItemRecord[] items = null;
    /**
     * Records whose kind is not 99, in list order; page indexes and row digits refer to this
     * array.
     */
    public ItemRecord[] visibleItems = null;
    /**
     * Rows per page, at most 9; refreshVisibleItems divides by it, so layout must run before the
     * first refresh.
     */
    public int itemsPerPage = -1;
    public int pageCount = -1;
    /**
     * Zero-based page; its first row is visibleItems[currentPage * itemsPerPage].
     */
    public int currentPage = 0;
    /**
     * While true, digits toggle a row's deleted flag instead of opening it, and the options menu
     * shows deleteLabels.
     */
    public boolean deleteMode = false;
    /**
     * Set from the options menu only in delete mode; paint then draws nothing but the confirmation
     * prompt with Yes and Cancel.
     */
    public boolean confirmDeleteAll = false;

    /**
     * Each icon is created on first use by loadIcon and kept for later frames.
     */
    public Image imageM = null;
    public Image imageF = null;
    public Image imageFPlus = null;
    public Image imageL = null;
    public Image imageLPlus = null;
    public Image imageQ = null;
    public Image imageQPlus = null;

    /**
     * Options menu while browsing: key 1 opens personalization and key 2 enters delete mode.
     */
    public String[] menuLabels = new String[]{"Personalize", "Delete Mode"};
    /**
     * Options menu in delete mode: 1 leaves it and clears the flags, 2 deletes the flagged items,
     * 3 asks whether to delete all.
     */
    public String[] deleteLabels = new String[]{"Go back", "Delete", "Delete All Items"};

    // --- Icon loading ---
    public final Image loadIcon(String type) {
        // Returns the cached icon for a type label and creates it from its resource on the first
        // request. An unknown label gives null. A failed load also gives null and leaves the field
        // null, so the next call tries again.
        Image img = null;
        try {
            if (type.equals("M")) {
                if (this.imageM == null) {
                    this.imageM = Image.createImage("/msl_m.png");
                }
                img = this.imageM;
            } else if (type.equals("F")) {
                if (this.imageF == null) {
                    this.imageF = Image.createImage("/msl_f.png");
                }
                img = this.imageF;
            } else if (type.equals("F+")) {
                if (this.imageFPlus == null) {
                    this.imageFPlus = Image.createImage("/msl_fplus.png");
                }
                img = this.imageFPlus;
            } else if (type.equals("L")) {
                if (this.imageL == null) {
                    this.imageL = Image.createImage("/msl_l.png");
                }
                img = this.imageL;
            } else if (type.equals("L+")) {
                if (this.imageLPlus == null) {
                    this.imageLPlus = Image.createImage("/msl_lplus.png");
                }
                img = this.imageLPlus;
            } else if (type.equals("?")) {
                if (this.imageQ == null) {
                    this.imageQ = Image.createImage("/msl_q.png");
                }
                img = this.imageQ;
            } else if (type.equals("?+")) {
                if (this.imageQPlus == null) {
                    this.imageQPlus = Image.createImage("/msl_qplus.png");
                }
                img = this.imageQPlus;
            }
        } catch (Exception e) {
        }
        return img;
    }

    // --- Constructor ---
    public ShoppingListScreen(AppController controller, SessionManager dataStore) {
        // Store dependencies
        this.controller = controller;
        this.dataStore = dataStore;

        // Create commands and listener
        this.homeCommand = this.ensureCommand(this.homeCommand, "Home", Command.BACK, 1);
        this.setCommandListener(this);

        // Load shopping list items
        items = this.dataStore.loadShoppingList();

        // Calculate layout based on screen height and items per page
        this.layout();

        // Set options menu labels and refresh visible items
        this.options = this.menuLabels;
        // Relies on itemsPerPage from layout above, since the page count divides by it.
        this.refreshVisibleItems();
    }

    // --- Delete selected ---
    public final void deleteSelected() {
        // Mark deleted items with a tombstone type and persist the list
        for (int x = 0; x < this.items.length; x++) {
            // Flagged records get kind 99 but stay in items; they are saved with that kind, and
            // refreshVisibleItems leaves them out.
            if (this.items[x].deleted == true) {
                this.items[x].kind = 99;
            }
        }

        this.dataStore.saveShoppingList(this.items);
        refreshVisibleItems();
    }

    // --- Refresh visible items and page count ---
    public final void refreshVisibleItems() {
        // Filter out deleted items for display and recompute page count
        int x = 0, y = 0;
        // The first pass counts the surviving records so visibleItems can be sized exactly; the
        // second copies them in order.
        for (x = 0; x < this.items.length; x++) {
            if (this.items[x].kind != 99) {
                y++;
            }
        }

        this.visibleItems = new ItemRecord[y];

        for (x = 0, y = 0; x < this.items.length; x++) {
            if (this.items[x].kind != 99) {
                this.visibleItems[y++] = this.items[x];
            }
        }

        // Ceiling division: 20 items at 9 per page give 2 full pages plus 1 for the last 2, so 3
        // pages; an empty list gives 0.
        this.pageCount = (y / this.itemsPerPage);
        if (y % this.itemsPerPage > 0) {
            this.pageCount++;
        }
    }

    /**
     * Fits as many bold rows as remain after one default line, one bold line and one title line. A
     * 208-pixel screen with glyph heights 14, 16 and 18 gives (208 - 48) / 16 = 10, which the cap
     * lowers to 9.
     */
    public final void layout() {
        // Compute how many rows fit on screen
        this.itemsPerPage = ((MenuCanvas.screenHeight - (this.getDefaultStyle().glyphHeight + this.getBoldStyle().glyphHeight + this.getTitleStyle().glyphHeight)) / this.getBoldStyle().glyphHeight);

        // Capped at 9 because rows are picked with keys 1 to 9.
        if (this.itemsPerPage > 9) {
            this.itemsPerPage = 9;
        }

        this.selectedIndex = 0;
        // optionCount stays 0 until paint counts the rows drawn on the current page.
        this.optionCount = 0;
    }

    // --- Paint ---
    public final void paint(Graphics g) {
        // --- Setup ---
        this.marginRight = 0;
        this.marginLeft = 0;
        this.graphics = g;
        this.alignment = 0;
        this.beginFrame();
        // Counts how often each name has appeared on this page, so repeated names can be numbered;
        // it starts empty on every frame.
        Hashtable names = new Hashtable();

        // --- Delete-all confirm mode ---
        if (confirmDeleteAll) {
            // Confirmation frame: every other command is removed and only Yes and Cancel stay; the
            // early return skips the list and the footer.
            this.homeCommand = this.clearCommand(this.homeCommand);
            this.moreCommand = this.clearCommand(this.moreCommand);
            this.prevCommand = this.clearCommand(this.prevCommand);
            this.nextCommand = this.clearCommand(this.nextCommand);
            this.deleteCommand = this.clearCommand(this.deleteCommand);
            this.yesCommand = this.ensureCommand(this.yesCommand, "Yes", Command.OK, 1);
            this.cancelCommand = this.ensureCommand(this.cancelCommand, "Cancel", Command.BACK, 2);

            this.drawTextAligned("Delete All Items", true);
            this.useBoldStyle();
            this.drawText("Are you sure you want to delete all items in your shopping list?");
            this.endFrame();
            return;
        }

        // --- Header ---
        if (this.deleteMode) {
            this.drawTextAligned("Delete Products", true);
        } else {
            this.drawTextAligned("My Shopping List", true);
        }
        this.useBoldStyle();

        // --- Items page render ---
        int x = 0;
        String countLabel = null;
        Image img = null;
        boolean highlighted = false;
        // Rows are drawn only when items was loaded; otherwise only the header and footer appear.
        if (this.items != null) {
            this.marginRight = 2;
            this.marginLeft = 2;

            if (this.deleteMode) {
                this.drawText("Select Products to Delete");
            } else {
                // The header row shows the count of visible items before the column titles.
                this.drawLabeledRow(this.visibleItems.length + "", "Products", "Price");
            }

            // p counts rows drawn on this page (starting from x, which is 0 here) and gives each
            // row its digit; x then walks visibleItems from the page's first index.
            int p = x;
            this.alignment = -1;
            this.optionsTop = this.lineY;
            x = this.currentPage * this.itemsPerPage;
            // Stops at the end of the list, after 9 rows, or after itemsPerPage rows; with 9 per
            // page, page 1 draws visibleItems[9] onward as rows 1) to 9).
            for (; x < this.visibleItems.length && (1 + p) <= 9 && p < this.itemsPerPage; x++, p++) {
                // A row is highlighted only in delete mode, and only when flagged.
                highlighted = (this.deleteMode == true && this.visibleItems[x].deleted == true);
                img = this.loadIcon(this.visibleItems[x].getTypeLabel());
                String itemKey = this.visibleItems[x].name;

                // Prefix repeated names with their occurrence count
                countLabel = "";
                Integer count = (Integer) names.get(itemKey);
                if (count == null) {
                    count = new Integer(1);
                } else {
                    // The first occurrence of a name has no prefix, the second gets "(1)  ", the
                    // third "(2)  ", and so on.
                    countLabel = "(" + count.toString() + ")  ";
                    count = new Integer(count.intValue() + 1);
                }

                // The price is divided by 100 with integer division, so 1999 shows as "$19".
                names.put(itemKey, count);

                // Draw row with price
                this.drawLabeledRowAligned((p + 1) + ")", "  " + itemKey, countLabel + "$" + (this.visibleItems[x].price / 100L), highlighted);

                // Drawing the row moved the cursor, so its position is saved to place the icon
                // back on that row and then restored.
                int lastX = this.lineX;
                int lastY = this.lineY;

                // Draw the item's icon after the row number
                this.lineX = this.marginLeft + this.currentStyle.measureString((p + 1) + ")");
                // Moves up one glyph height plus one pixel, back onto the row just drawn, and
                // right past its number.
                this.lineY = this.lineY - (1 + this.currentStyle.glyphHeight);

                this.drawImage(img);

                this.lineX = lastX;
                this.lineY = lastY;
            }

            // Selection bounds and optionCount come from the rows actually drawn, so a short last
            // page has fewer selectable rows.
            this.optionsBottom = this.lineY;
            this.optionHeight = this.currentStyle.glyphHeight;
            this.optionCount = p;
        }

        // --- Command/menu footer ---
        if (this.deleteMode) {
            // In delete mode only Cancel and Delete are offered.
            this.homeCommand = this.clearCommand(this.homeCommand);
            this.moreCommand = this.clearCommand(this.moreCommand);
            this.prevCommand = this.clearCommand(this.prevCommand);
            this.nextCommand = this.clearCommand(this.nextCommand);
            this.yesCommand = this.clearCommand(this.yesCommand);
            this.cancelCommand = this.ensureCommand(this.cancelCommand, "Cancel", Command.BACK, 1);
            this.deleteCommand = this.ensureCommand(this.deleteCommand, "Delete", Command.OK, 1);
        } else {
            this.cancelCommand = this.clearCommand(this.cancelCommand);
            this.deleteCommand = this.clearCommand(this.deleteCommand);
            // Past the first page Prev takes Home's place, and Next shows only while a later page
            // exists.
            if (this.currentPage > 0) {
                this.homeCommand = this.clearCommand(this.homeCommand);
                this.moreCommand = this.clearCommand(this.moreCommand);

                this.prevCommand = this.ensureCommand(this.prevCommand, "Prev", Command.BACK, 1);
                if (this.currentPage < this.pageCount - 1) {
                    this.nextCommand = this.ensureCommand(this.nextCommand, "Next", Command.OK, 1);
                } else {
                    this.nextCommand = this.clearCommand(this.nextCommand);
                }
            } else {
                this.prevCommand = this.clearCommand(this.prevCommand);
                this.nextCommand = this.clearCommand(this.nextCommand);

                this.homeCommand = this.ensureCommand(this.homeCommand, "Home", Command.BACK, 1);
                // On the first page, See More appears when rows remain beyond those drawn; x is
                // the index just past the last drawn row.
                if (x < this.visibleItems.length) {
                    this.moreCommand = this.ensureCommand(this.moreCommand, "See More", Command.OK, 1);
                }
            }

            this.yesCommand = this.clearCommand(this.yesCommand);
        }

        this.marginRight = 0;
        this.marginLeft = 0;
        String menuText = "0) Options Menu";
        // The options menu is drawn over the list, and the footer label then tells how to close
        // it.
        if (this.menuOpen) {
            this.drawOptionsMenu();
            menuText = "0) Hide";
        }

        this.marginRight = 0;
        this.marginLeft = 0;
        this.lineY = MenuCanvas.screenHeight - this.currentStyle.glyphHeight;
        this.alignment = 0;
        this.useTitleStyle();
        this.drawTextAligned(menuText, true);
        this.optionHeight = this.currentStyle.glyphHeight;

        // In delete mode there is no selection bar; flagged rows show through the highlight
        // instead.
        if (this.deleteMode == false) {
            this.drawSelection();
        }

        this.endFrame();
    }

    // --- Command dispatch ---
    public final void commandAction(Command c, Displayable d) {
        // A command claimed by CommandFilter is replayed as the digit of the current selection.
        if (CommandFilter.isHandled(this, c)) {
            this.keyReleased(this.digitForSelection());
            return;
        }

        // While confirming, any command ends the prompt; only Yes flags every record, deletes
        // them, leaves delete mode and returns to page 0.
        if (this.confirmDeleteAll) {
            if (c == this.yesCommand) {
                for (int x = 0; x < this.items.length; x++) {
                    this.items[x].deleted = true;
                }

                this.deleteSelected();
                this.deleteMode = false;
                this.options = this.menuLabels;
                this.currentPage = 0;
            }

            this.confirmDeleteAll = false;
            this.repaint();
            return;
        }

        if (c == this.homeCommand) {
            this.controller.handleEvent(AppController.BACK);
        } else if (c == this.prevCommand) {
            // Clamped at 0 so repeated Prev stays on the first page.
            this.currentPage--;
            if (this.currentPage < 0) {
                this.currentPage = 0;
            }
        } else if (c == this.nextCommand || c == this.moreCommand) {
            // Next and See More both move ahead one page, clamped to pageCount - 1.
            this.currentPage++;
            if (this.currentPage > this.pageCount - 1) {
                this.currentPage = this.pageCount - 1;
            }
        } else if (c == this.cancelCommand) {
            // Exit deletion mode and clear selection
            this.deleteMode = false;
            this.options = this.menuLabels;
            for (int x = 0; x < this.items.length; x++) {
                this.items[x].deleted = false;
            }
        } else if (c == this.deleteCommand) {
            this.deleteSelected();
            this.deleteMode = false;
            this.options = this.menuLabels;
            this.currentPage = 0;
        } else {
            // Any other command only closes the options menu.
            this.menuOpen = false;
        }

        this.repaint();
    }

    // --- Select item ---
    public final void selectItem(int index) {
        // Maps a digit 1 to 9 to the matching row on the current page, so digit 3 on page 0 finds
        // visibleItems[2]. In delete mode the row's flag is toggled; otherwise the item is opened.
        boolean found = false;
        int x = 0;
        int p = 0;

        // Digits beyond a page's capacity are ignored; a digit past the last row of a short page
        // runs off the loop and leaves found false.
        if (index > this.itemsPerPage) {
            return;
        }

        x = this.currentPage * this.itemsPerPage;
        p = 0;
        for (; x < this.visibleItems.length && (1 + p) <= 9; x++, p++) {
            // Do not count deleted items
            if (this.visibleItems[x].kind == 99) {
                p--;
                continue;
            }

            if ((1 + p) == index) {
                found = true;
                break;
            }
        }

        if (found == false) {
            return;
        }

        // Load the item
        ItemRecord entry = this.visibleItems[x];

        // Initiate request
        if (this.deleteMode) {
            entry.deleted = !entry.deleted;
            this.repaint();
        } else {
            // Opening calls consumeFlag on the entry and sends its payload, a CacheEntry built
            // from its fields (0 when online, -1 otherwise) and its saved date to the controller,
            // then saves the whole list.
            entry.consumeFlag();
            this.controller.handleEvent(AppController.PRODUCT_SELECT, entry.payload, new CacheEntry(entry.digest, entry.price, (entry.online ? 0 : -1), entry.sender, entry.message), new Long(entry.savedDate));
            this.dataStore.saveShoppingList(this.items);
        }
    }

    /**
     * Options item 1: leaves delete mode and clears every flag, or opens personalization when not
     * in delete mode.
     */
    public final void cancelDeleteMode() {
        if (this.deleteMode) {
            this.deleteMode = false;
            for (int x = 0; x < this.items.length; x++) {
                this.items[x].deleted = false;
            }

            this.currentPage = 0;
            this.options = this.menuLabels;
        } else {
            this.controller.handleEvent(AppController.PERSONALIZE);
        }
        this.repaint();
    }

    /**
     * Options item 2: the first press enters delete mode, and the next one deletes the flagged
     * items and returns to page 0.
     */
    public final void toggleDeleteMode() {
        if (this.deleteMode) {
            // Delete selected items
            this.deleteSelected();
            this.deleteMode = false;

            this.currentPage = 0;
            this.options = this.menuLabels;
        } else {
            this.deleteMode = true;
            this.options = this.deleteLabels;
        }
        this.repaint();
    }

    /**
     * Options item 3: the prompt appears only in delete mode; otherwise this just repaints.
     */
    public final void requestDeleteAll() {
        if (this.deleteMode) {
            this.confirmDeleteAll = true;
        }
        this.repaint();
    }

    // --- Key input ---
    public final void keyReleased(int keyCode) {
        if (super.handleNavigationKey(keyCode)) {
            return;
        }

        int key = super.selectDigitOnFire(keyCode);
        if (key != -1) {
            keyCode = key;
        }

        // With the menu open, any key closes it; 1 to 3 pick menu items and other keys only
        // repaint.
        if (this.menuOpen) {
            this.menuOpen = false;

            switch (keyCode) {
                // Cancel delete mode
                case Canvas.KEY_NUM1:
                    // Exit deletion mode and clear selection
                    cancelDeleteMode();
                    return;

                case Canvas.KEY_NUM2:
                    // Toggle Delete Mode
                    toggleDeleteMode();
                    return;

                case Canvas.KEY_NUM3:
                    // Subselect Delete / Delete confirmation
                    requestDeleteAll();
                    break;
            }
            this.repaint();
            return;
        }

        switch (keyCode) {
            // 0 opens or closes the options menu.
            case Canvas.KEY_NUM0:
                this.menuOpen = !this.menuOpen;
                this.repaint();
                break;

            // Digits 1 to 9 pick rows; any other key left over after navigation does nothing.
            case Canvas.KEY_NUM1:
                this.selectItem(1);
                return;

            case Canvas.KEY_NUM2:
                this.selectItem(2);
                return;

            case Canvas.KEY_NUM3:
                this.selectItem(3);
                return;

            case Canvas.KEY_NUM4:
                this.selectItem(4);
                return;

            case Canvas.KEY_NUM5:
                this.selectItem(5);
                return;

            case Canvas.KEY_NUM6:
                this.selectItem(6);
                return;

            case Canvas.KEY_NUM7:
                this.selectItem(7);
                return;

            case Canvas.KEY_NUM8:
                this.selectItem(8);
                return;

            case Canvas.KEY_NUM9:
                this.selectItem(9);
                return;
        }
    }
}
