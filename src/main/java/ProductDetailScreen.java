/*
 * Shows one product offer on a canvas as a scrolling list of name/value rows, with six views
 * chosen from a numbered options menu: product, store details, product details, return policy,
 * product image and street map. Each change of view sets mode, swaps the soft commands and the
 * options array, then refreshLines rebuilds the rows with buildLines and repaints. paint draws the
 * heading row, the rest of the list from scrollY, any downloaded image, the scroll arrows and the
 * menu footer; it also draws the Saving... and Saved screens, which commandAction steps through.
 * The street map comes from a SyncRequest started by requestMap, and onEnter refreshes the rows
 * while that map is pending and until the response header has finished loading.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProductDetailScreen extends MenuCanvas implements CommandListener {
    /**
     * True only while a map download is outstanding: a request exists, it expects a nonzero
     * length, and no payload has arrived yet; expectedLength 0 is the case buildLines reports as
     * no store map.
     */
    public final boolean isMapPending() {
        if (mapRequest == null) {
            return false;
        } else if (mapRequest.expectedLength == 0) {
            return false;
        } else if (mapRequest.payload != null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Every outgoing action goes out through its handleEvent: map requests, sends, calls, saving,
     * and the Prev and Home navigation.
     */
    public AppController navigator;

    /**
     * The decoded reply for this product; its header supplies the fields buildLines shows, and
     * headerDone and cancelled drive onEnter.
     */
    public ResponseDecoder response;

    // 1 product, 2 store details, 3 product details, 4 return policy,
    // 5 product image, 6 street map
    public int mode;

    /**
     * Empty here, because paint works out positions on each frame.
     */
    public final void layout() {
    }

    /**
     * At most one BACK-type command is meant to be present at a time: Prev in mode 1 and on the
     * Saved screen, Back in the other views, and Cancel while saving.
     */
    public Command prevCommand = null;

    public Command backCommand = null;

    public Command saveCommand = null;

    public Command cancelCommand = null;

    public Command homeCommand = null;

    /**
     * Arrow icons for scrolling; if a resource fails to load, its field stays null.
     */
    public Image upImage = null;

    public Image downImage = null;

    /**
     * backTarget is the event that Prev sends; online swaps the menus and replaces distance and
     * address with the online wording.
     */
    public ProductDetailScreen(AppController navigator,
            ResponseDecoder response, boolean online, int backTarget) {
        this.navigator = navigator;
        this.response = response;
        this.online = online;
        this.backTarget = backTarget;
        try {
            upImage = Image.createImage("/a_up.png");
            downImage = Image.createImage("/a_dn.png");
        } catch (IOException e) {
        }
        // resetMode puts the screen in mode 1 with Prev and the right menu before any command can
        // arrive.
        resetMode();
        setCommandListener(this);
        loadLoadingImages();
    }

    /**
     * Passes all five command fields through clearCommand and keeps what it returns, so a view can
     * then add only its own commands.
     */
    private void refreshCommands() {
        prevCommand = clearCommand(prevCommand);
        backCommand = clearCommand(backCommand);
        saveCommand = clearCommand(saveCommand);
        cancelCommand = clearCommand(cancelCommand);
        homeCommand = clearCommand(homeCommand);
    }

    // the commands of the mode shown, once Saving... or Saved is left
    private void restoreCommands() {
        refreshCommands();
        // Mode 1 is the only view that leaves the screen through Prev; the other views use Back to
        // return to mode 1.
        if (mode == 1)
            prevCommand = ensureCommand(prevCommand, "Prev", Command.BACK, 1);
        else
            backCommand = ensureCommand(backCommand, "Back", Command.BACK, 1);
    }

    /**
     * Rows are {name, value}; buildLines gives the title row a null name, and paint draws that
     * first row as the heading.
     */
    public final String[] makeRow(String name, String value) {
        String[] row = new String[2];
        row[0] = name;
        row[1] = value;
        return row;
    }

    /**
     * Rebuilds the rows for the current mode from response.header and returns null until a header
     * exists, which paint treats as nothing to list.
     */
    public final Vector buildLines() {
        FriendInvite header = response.header;
        if (header == null)
            return null;
        Vector lines = new Vector();
        if (header.title != null) {
            lines.addElement(makeRow(null, header.title));
        }
        if (mode == 1) {
            // A savedDate other than -1 marks an offer opened from the saved list; it gets Date
            // and Sender rows, and the Distance row is left out further down.
            if (response.savedDate != -1) {
                lines.addElement(makeRow("Date", ByteUtils
                        .formatMonthDay(response.savedDate)));
                if (response.entry.sender != null) {
                    lines.addElement(makeRow("Sender", response.entry.sender));
                }
            }

            if (header.store != null)
                lines.addElement(makeRow("Store", header.store));

            // Prices are in cents, with -1 meaning none, and the branch pads the cents: 1205 gives
            // 12 + ".0" + 5 = "$12.05", while 1250 gives "$12.50".
            if (header.price != -1) {
                String price = ".";
                if (header.price % 100 < 10)
                    price = ".0";
                price = (header.price / 100) + price + (header.price % 100);
                price = "$" + price;

                lines.addElement(makeRow("Price", price));
            }

            if (header.value != null && !header.value.equals("")) {
                lines.addElement(makeRow(header.label, header.value));
            }

            if (header.inStock != null)
                lines.addElement(makeRow("In Stock", header.inStock));

            if (response.savedDate == -1) {
                // Distance is in hundredths of a mile with the same padding, so 250 reads "2.50
                // miles"; online offers show "Online" instead.
                if (header.distance != -1) {
                    if (online) {
                        lines.addElement(makeRow("Distance", "Online"));
                    } else {
                        String distance = ".";
                        if (header.distance % 100 < 10)
                            distance = ".0";
                        distance = (header.distance / 100) + distance
                                + (header.distance % 100);
                        distance += " miles";

                        lines.addElement(makeRow("Distance", distance));
                    }
                }
            }
            // Online offers get no address row, and the row appears only when all four address
            // parts are present.
            if (!online) {
                if (header.street != null && header.city != null
                        && header.state != null && header.zip != null) {
                    String address = header.street + " " + header.city + ", "
                            + header.state + " " + header.zip;
                    lines.addElement(makeRow("Address", address));
                }
            }

            // A message carried by the entry takes precedence over the header's own message.
            if (response.entry.message != null)
                lines.addElement(makeRow("Message", response.entry.message));
            else if (header.message != null) {
                lines.addElement(makeRow("Message", header.message));
            }
        } else if (mode == 2) {
            if (header.store != null)
                lines.addElement(makeRow("Store", header.store));

            if (header.street != null && header.city != null
                    && header.state != null && header.zip != null) {
                String address = header.street + " " + header.city + ", "
                        + header.state + " " + header.zip;
                lines.addElement(makeRow("Address", address));
            }

            if (header.phone != null)
                lines.addElement(makeRow("Phone", header.phone));

            if (header.hours != null)
                lines.addElement(makeRow("Hours", header.hours));
        } else if (mode == 3) {
            if (header.mfg != null)
                lines.addElement(makeRow("Mfg", header.mfg));
            if (header.mfp != null)
                lines.addElement(makeRow("MFP", header.mfp));
            if (header.brand != null)
                lines.addElement(makeRow("Brand", header.brand));
            if (header.upc != null)
                lines.addElement(makeRow("UPC", header.upc));
            if (header.sku != null)
                lines.addElement(makeRow("SKU", header.sku));
            if (header.desc != null)
                lines.addElement(makeRow("Desc", header.desc));
            if (header.moreInfo != null)
                lines.addElement(makeRow("More Info", header.moreInfo));
        } else if (mode == 4) {
            if (header.returnPolicy != null)
                lines.addElement(makeRow("Return Policy", header.returnPolicy));
        } else if (mode == 5) {
            // Once imageData has arrived, neither row is added and paint draws the image below the
            // list instead.
            if (header.imageLength == 0) {
                lines.addElement(makeRow("Image", "No product image is available"));
            } else if (header.imageLength != 0 && header.imageData == null) {
                lines.addElement(makeRow("Image", "Downloading product image"));
            }
        } else if (mode == 6) {
            if (header.street != null && header.city != null
                    && header.state != null && header.zip != null) {
                String address = header.street + " " + header.city + ", "
                        + header.state + " " + header.zip;
                lines.addElement(makeRow("Address", address));
            }
            // requestMap runs right after every switch into mode 6, so mapRequest is set here;
            // once the payload arrives, paint draws the map instead of a status row.
            if (mapRequest.expectedLength == 0) {
                lines.addElement(makeRow("Map", "No store map available"));
            } else if (mapRequest.expectedLength != 0
                    && mapRequest.payload == null) {
                lines.addElement(makeRow("Map", "Downloading street map"));
            }
        }

        return lines;
    }

    /**
     * Every change of view or state goes through here, so the rows match the mode before the next
     * paint.
     */
    public final void refreshLines() {
        lines = buildLines();
        repaint();
    }

    /**
     * Returns to the product view: mode 1, Prev as the only back command, the top of the list, and
     * the online or full menu.
     */
    public final void resetMode() {
        mode = 1;

        refreshCommands();
        prevCommand = ensureCommand(prevCommand, "Prev", Command.BACK, 1);

        scrollY = 0;

        if (online)
            options = onlineMenu;
        else
            options = fullMenu;
    }

    /**
     * Starts the store-map download at most once per screen; later visits to mode 6 reuse the same
     * request and any payload it already holds.
     */
    public final void requestMap() {
        if (mapRequest != null)
            return;

        IconRecord icon = new IconRecord();
        icon.storeId = response.header.storeId;

        mapRequest = new SyncRequest(icon);
        mapRequest.path = icon.path;

        // Clearing these sends onEnter back through its loading path, so Save is offered again
        // once the map is no longer pending.
        saveShown = false;
        updated = false;
        scrollY = 0;

        navigator.handleEvent(AppController.MAP_REQUEST, icon, mapRequest);
    }

    /**
     * While the map is pending, each call only refreshes the rows; once Save has been offered, a
     * single further refresh happens and later calls do nothing until requestMap clears the flags.
     */
    public final void onEnter() {
        if (isMapPending()) {
            refreshLines();
            return;
        }

        if (saveShown) {
            if (!updated) {
                refreshLines();
                updated = true;
            }
            return;
        }

        // The response is still loading, so the animation advances and a failed request is
        // reported before Save is offered.
        advanceLoadingFrame();

        if (response.cancelled) {
            navigator.showError("Error contacting server",
                    "There was an error communicating with the server. Please try again in a few moments.");
            return;
        }
        if (response.headerDone) {
            saveCommand = ensureCommand(saveCommand, "Save", Command.OK, 1);
            saveShown = true;
        }
        refreshLines();
    }

    public boolean atBottom = false;

    /**
     * Draws one of three screens: Loading..., the Saving... or Saved confirmation, or the product
     * view with its list, images and footer.
     */
    public final void paint(Graphics g) {
        marginRight = 0;
        marginLeft = 0;

        graphics = g;

        beginFrame();
        alignment = -1;

        // The loading screen shows only while the header is unfinished and has no title yet; a
        // title alone is enough to start showing rows.
        if (!response.headerDone
                && (response.header == null || response.header.title == null)) {
            drawTextAligned("Loading...", true);

            useBoldStyle();
            alignment = 0;
            drawLoading();

            endFrame();
            return;
        }

        if (saving || saved) {
            if (saving) {
                drawTextAligned("Saving...", true);
                useBoldStyle();
                drawText("");
                drawText("Save `" + response.header.title + "' at `"
                        + response.header.store + "' to My Shopping List?");

                // A null cancelCommand means this is the first Saving... frame, so the view's
                // commands are cleared once before Cancel and Save are added.
                if (cancelCommand == null)
                    refreshCommands();
                cancelCommand = ensureCommand(cancelCommand, "Cancel",
                        Command.BACK, 1);
                saveCommand = ensureCommand(saveCommand, "Save", Command.OK,
                        1);
            }

            if (saved) {
                drawTextAligned("Saved", true);
                useBoldStyle();
                drawText("");
                drawText("`" + response.header.title
                        + "' saved to My Shopping List");
                drawText("");
                drawText("Price and availability are subject to change");

                // Pins the footer to the last text line of the screen.
                lineY = screenHeight - currentStyle.glyphHeight;
                drawTextAligned("0) My Shopping List", true);

                // A null homeCommand marks the first Saved frame, so the commands are cleared once
                // before Prev and Home are added.
                if (homeCommand == null)
                    refreshCommands();
                prevCommand = ensureCommand(prevCommand, "Prev",
                        Command.BACK, 1);
                homeCommand = ensureCommand(homeCommand, "Home", Command.OK,
                        1);
            }

            endFrame();
            return;
        }

        // image height in text lines, so scrolling can reach past the image
        int imageRows = 0;
        if (mode == 6 && mapImage != null)
            imageRows = mapImage.getHeight() / currentStyle.glyphHeight;
        else if (mode == 5 && productImage != null)
            imageRows = productImage.getHeight() / currentStyle.glyphHeight;

        // scrollY is capped at the text rows plus the image rows: with lineCount 10 and a 60-pixel
        // image in 12-pixel text, imageRows is 5 and scrollY stops at 15.
        if (lines != null && (scrollY > 0)) {
            if (scrollY > lineCount + imageRows) {
                scrollY = lineCount + imageRows;
            }
        }

        // Decided before drawing: once the view has scrolled past every text row, the heading and
        // an up arrow are redrawn over the top at the end of the frame.
        boolean showUpIcon = scrollY >= lineCount;

        String nameLine = "";
        int imageY = 0;
        if (lines != null && lineCount > 0) {
            // The first row is drawn as the heading and removed so that drawWrappedList scrolls
            // only the rest; it is put back at index 0 afterwards so that lines stays whole for
            // the next frame.
            nameLine = ((String[]) lines.elementAt(0))[1];
            drawTextAligned(nameLine, true);
            useDimStyle();

            Object nameRow = lines.elementAt(0);
            lines.removeElementAt(0);

            marginRight = 1;
            marginLeft = 1;

            if (scrollY > 0) {
                alignment = 1;
                drawImage(upImage);
                alignment = -1;
            }
            marginRight = 1;
            marginLeft = 1;
            resetX();
            // imageY keeps where the list starts, which is the height of the strip blanked when
            // the heading is redrawn.
            imageY = lineY;

            // lastItemCount is reset when the mode changes, and on every frame in the two views
            // that show an image.
            if (mode != lastMode) {
                lastMode = mode;
                lastItemCount = -1;
            }

            if (mode == 5 || mode == 6) {
                lastItemCount = -1;
            }
            drawWrappedList(lines, scrollY);

            if (mode == 5 && response.header.imageData != null) {
                // Each image is decoded once from its downloaded bytes and kept for later frames.
                if (productImage == null) {
                    productImage = Image.createImage(
                            response.header.imageData, 0,
                            (int) response.header.imageLength);
                }
                alignment = 0;
                drawImage(productImage);
                alignment = -1;
            }
            if (mode == 6 && mapRequest.payload != null) {
                if (mapImage == null) {
                    mapImage = Image.createImage(mapRequest.payload, 0,
                            mapRequest.expectedLength);
                }
                alignment = 0;
                drawImage(mapImage);
                alignment = -1;
            }

            marginRight = 0;
            marginLeft = 0;

            lines.insertElementAt(nameRow, 0);
        }

        atBottom = false;

        // Text that reaches the last line means content may lie below, so a down arrow goes on a
        // white strip above the footer, and atBottom then lets the down keys scroll further.
        if (lineY >= screenHeight - currentStyle.glyphHeight) {
            alignment = 1;
            lineX = 0;
            lineY = screenHeight - (currentStyle.glyphHeight
                    + downImage.getHeight());

            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, lineY, screenWidth, downImage.getHeight());

            drawImage(downImage);
            atBottom = true;
        }

        String menuLine = "0) Options Menu";
        if (menuOpen) {
            drawOptionsMenu();
            menuLine = "0) Hide";
        }

        marginRight = 0;
        marginLeft = 0;
        lineY = screenHeight - currentStyle.glyphHeight;

        alignment = 0;
        useTitleStyle();
        drawTextAligned(menuLine, true);

        // Save is offered on every frame once the header is complete and no map is pending.
        if (response.headerDone && !isMapPending()) {
            saveCommand = ensureCommand(saveCommand, "Save", Command.OK, 1);
            saveShown = true;
        }

        // Repaints the top strip with the heading and an up arrow after the list has been scrolled
        // past its text rows.
        if (showUpIcon) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, imageY);
            int y = lineY;
            lineY = 0;

            useDefaultStyle();
            alignment = -1;
            drawTextAligned(nameLine, true);
            useBoldStyle();
            alignment = 1;
            drawImage(upImage);
            lineY = y;
        }

        endFrame();
    }

    /**
     * Each selectOptionN acts on item N of the options array set for the current mode; for
     * example, item 1 of storeMenu in mode 2 is Call Store, which sends CALL_STORE.
     */
    public final void selectOption1() {
        if (mode == 1) {
            // Sending to a friend needs a registered user; an unregistered user is sent to the
            // registration flow instead.
            if (!navigator.settings.registered) {
                navigator.handleEvent(AppController.REGISTER_BACK);
                return;
            }
            navigator.handleEvent(AppController.FRIEND_SEND, response.header);
            return;
        }

        // Return to Store from the return policy; the Back command added on the way into mode 4
        // stays.
        if (mode == 4) {
            mode = 2;
            scrollY = 0;
            options = storeMenu;
            return;
        }

        if (mode == 2) {
            navigator.handleEvent(AppController.CALL_STORE, response.header);
            return;
        }

        if (mode == 3) {
            if (!navigator.settings.registered) {
                navigator.handleEvent(AppController.REGISTER_BACK);
                return;
            }
            navigator.handleEvent(AppController.FRIEND_SEND, response.header);
            return;
        }

        if (mode == 5) {
            resetMode();
            return;
        }

        if (mode == 6) {
            mode = 2;
            refreshCommands();
            backCommand = ensureCommand(backCommand, "Back", Command.BACK, 1);
            scrollY = 0;
            options = storeMenu;
            return;
        }
    }

    /**
     * Null until requestMap runs, then kept for the life of the screen.
     */
    public SyncRequest mapRequest = null;

    public Image productImage = null;

    public Image mapImage = null;

    /**
     * In mode 1, item 2 is Email Product Link online and Call Store offline.
     */
    public final void selectOption2() {
        if (mode == 1) {
            if (online) {
                if (!navigator.settings.registered) {
                    navigator.handleEvent(AppController.REGISTER_BACK);
                    return;
                }
                navigator.handleEvent(AppController.EMAIL_SEND, response.header);
                return;
            }
            navigator.handleEvent(AppController.CALL_STORE, response.header);
            return;
        }

        if (mode == 4) {
            resetMode();
            return;
        }

        if (mode == 2) {
            // The map is fetched by store id, so without one the store view stays as it is.
            if (response.header == null || response.header.storeId == null)
                return;

            mode = 6;

            refreshCommands();
            backCommand = ensureCommand(backCommand, "Back", Command.BACK, 1);
            scrollY = 0;
            options = storeDetailsReturnMenu;

            requestMap();

            return;
        }

        if (mode == 3) {
            // Product Image item from the details menu; buildLines shows its download status until
            // paint can draw it.
            mode = 5;
            refreshCommands();
            backCommand = ensureCommand(backCommand, "Back", Command.BACK, 1);
            options = returnMenu;
            return;
        }

        if (mode == 6) {
            resetMode();
            return;
        }
    }

    /**
     * Item 3 is View Product Image in mode 1, Return Policy in mode 2 and Return to Product in
     * mode 3.
     */
    public final void selectOption3() {
        if (mode == 1) {
            mode = 5;
            refreshCommands();
            backCommand = ensureCommand(backCommand, "Back", Command.BACK, 1);
            options = returnMenu;
            return;
        }

        if (mode == 2) {
            mode = 4;
            refreshCommands();
            backCommand = ensureCommand(backCommand, "Back", Command.BACK, 1);
            scrollY = 0;
            options = storeReturnMenu;
            return;
        }

        if (mode == 3) {
            resetMode();
            return;
        }
    }

    /**
     * Item 4 is Product Details in mode 1 and Return to Product in mode 2.
     */
    public final void selectOption4() {
        if (mode == 1) {
            mode = 3;
            refreshCommands();
            backCommand = ensureCommand(backCommand, "Back", Command.BACK, 1);
            scrollY = 0;
            options = imageMenu;
            return;
        }

        if (mode == 2) {
            resetMode();
            return;
        }
    }

    /**
     * In mode 1, item 5 is Search More Locations online and Street Map offline.
     */
    public final void selectOption5() {
        if (mode == 1) {
            if (online) {
                navigator.handleEvent(AppController.LOCATION_SEARCH, response.header.title);
                return;
            }

            if (response.header == null || response.header.storeId == null)
                return;

            mode = 6;

            refreshCommands();
            backCommand = ensureCommand(backCommand, "Back", Command.BACK, 1);
            scrollY = 0;
            options = storeDetailsReturnMenu;

            requestMap();

            return;
        }
    }

    /**
     * Store Details appears only in the offline menu.
     */
    public final void selectOption6() {
        if (mode == 1) {
            if (!online) {
                mode = 2;
                refreshCommands();
                backCommand = ensureCommand(backCommand, "Back", Command.BACK,
                        1);
                scrollY = 0;
                options = storeMenu;
                return;
            }
        }
    }

    /**
     * Item 7, Search More Locations, appears only in the offline menu.
     */
    public final void selectOption7() {
        if (mode == 1) {
            if (!online) {
                navigator.handleEvent(AppController.LOCATION_SEARCH, response.header.title);
            }
        }
    }

    /**
     * Menu arrays are picked by the digit pressed, starting at 1; their order must match the
     * selectOptionN branches for each mode.
     */
    public String[] fullMenu = { "Send to Friend", "Call Store", "View Product Image",
            "Product Details", "Street Map", "Store Details",
            "Search More Locations", };

    public String[] onlineMenu = { "Send to Friend", "Email Product Link",
            "View Product Image", "Product Details", "Search More Locations", };

    public String[] storeMenu = { "Call Store", "View Street Map", "Return Policy",
            "Return to Product", };

    public String[] imageMenu = { "Send to Friend", "Product Image",
            "Return to Product", };

    public String[] returnMenu = { "Return to Product", };

    public String[] storeReturnMenu = { "Return to Store", "Return to Product", };

    public String[] storeDetailsReturnMenu = { "Return to Store Details",
            "Return to Product", };

    /**
     * The first row shown below the heading, counted in text rows and moved two rows per key.
     */
    public int scrollY;

    public final void keyReleased(int keyCode) {
        if (menuOpen) {
            if (handleNavigationKey(keyCode))
                return;

            // With the menu open, fire on the highlighted item is turned into that item's digit.
            int index = selectDigitOnFire(keyCode);
            if (index != -1)
                keyCode = index;
        }

        // The Saving... screen takes input only through its commands; on Saved only key 0 acts,
        // opening My Shopping List.
        if (saving) {
            return;
        }
        if (saved) {
            switch (keyCode) {
            case '0':
                navigator.handleEvent(AppController.MSL_FIND);
                return;
            }
            return;
        }

        if (keyCode == '0') {
            if (menuOpen) {
                menuOpen = false;
            } else {
                selectedIndex = 0;
                menuOpen = true;
            }
            refreshLines();
            return;
        }

        if (!menuOpen) {
            if (keyCode == '*' || getGameAction(keyCode) == Canvas.UP) {
                // Up scrolls two rows and clamps at zero; down scrolls only while atBottom shows
                // that the last paint filled the screen.
                scrollY -= 2;
                if (scrollY < 0)
                    scrollY = 0;
                refreshLines();
                return;
            } else if (keyCode == '#' || getGameAction(keyCode) == Canvas.DOWN) {
                if (atBottom) {
                    scrollY += 2;
                    refreshLines();
                    return;
                }
                return;
            }
            return;
        }

        // Any key that reaches here closes the menu afterwards, even one that matches no item.
        switch (keyCode) {
        default:
            break;
        case '1':
            selectOption1();
            break;
        case '2':
            selectOption2();
            break;
        case '3':
            selectOption3();
            break;
        case '4':
            selectOption4();
            break;
        case '5':
            selectOption5();
            break;
        case '6':
            selectOption6();
            break;
        case '7':
            selectOption7();
            break;
        }

        menuOpen = false;
        refreshLines();
    }

    /**
     * Rows from buildLines; null until the header arrives.
     */
    public Vector lines = null;

    public int lastMode = -1;

    /**
     * Set once Save has been offered; updated records that onEnter has made its single refresh
     * since then.
     */
    public boolean saveShown = false;

    public boolean updated = false;

    /**
     * saving and saved select the confirmation screens in paint, and commandAction clears them.
     */
    public boolean saving = false;

    public boolean saved = false;

    /**
     * True for an online offer, which uses the shorter menu and shows no distance figure or
     * address.
     */
    public boolean online = false;

    public int backTarget;

    /**
     * Commands this screen does not own only close the menu.
     */
    public final void commandAction(Command c, Displayable d) {
        if (!(c == saveCommand || c == prevCommand || c == homeCommand
                || c == cancelCommand || c == backCommand)) {
            menuOpen = false;
            refreshLines();
            return;
        }
        // On Saving..., Save stores the response to the list and moves on to Saved, while Cancel
        // drops back; restoreCommands runs before saving is cleared.
        if (saving) {
            if (c == saveCommand) {
                navigator.handleEvent(AppController.MSL_SAVE, response);
                saved = true;
            }
            restoreCommands();
            saving = false;
            refreshLines();
            return;
        }

        // Prev or Home leaves Saved, and Home also sends RESULTS_HOME.
        if (saved) {
            if (c == prevCommand) {
                saved = false;
            } else if (c == homeCommand) {
                navigator.handleEvent(AppController.RESULTS_HOME);
            }
            restoreCommands();
            saved = false;
            refreshLines();
            return;
        }

        // RECENT_SELECT and BACK targets also receive the product header.
        if (c == prevCommand) {
            if (backTarget == AppController.RECENT_SELECT || backTarget == AppController.BACK)
                navigator.handleEvent(backTarget, response.header);
            else
                navigator.handleEvent(backTarget);
            return;
        }
        // In every view other than mode 1, Prev has been cleared, so Back returns to the product
        // view.
        if (c == backCommand) {
            if (prevCommand == null)
                resetMode();
            refreshLines();
            return;
        }

        if (c == saveCommand) {
            // Saving needs a registered user; otherwise the registration flow runs and the
            // Saving... screen is not shown.
            if (!navigator.settings.registered) {
                navigator.handleEvent(AppController.REGISTER_BACK);
                return;
            }
            saving = true;
            refreshLines();
            return;
        }
    }
}
