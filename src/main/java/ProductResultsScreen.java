import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ProductResultsScreen extends MenuCanvas implements CommandListener {
    public AppController app = null;
    public MultiPartPacket results = null;
    public int total = -1;
    public int loaded = -1;
    public int rows = -1;
    public int perPage = -1;
    public int pageCount = -1;
    public int pageIndex = 0;

    public Command backCmd = null;
    public Command prevCmd = null;
    public Command nextCmd = null;
    public Command moreCmd = null;

    public boolean allLoaded = false;

    public ProductResultsScreen(AppController ctrl, MultiPartPacket d) {
        app = ctrl;
        results = d;

        layout();
        prevCmd = ensureCommand(prevCmd, "Prev", Command.BACK, 1);
        setCommandListener(this);
        loadLoadingImages();
    }

    public void onEnter() {
        if (allLoaded) {
            return;
        }

        if (results.cancelled) {
            app.showError("Communications Error",
                          "There was an error in communicating with the server. Please try again.");
            return;
        }

        if (results.parts != null) {
            if (pageCount == -1) {
                pageCount = results.parts.length / perPage;
                if (results.parts.length % perPage > 0) {
                    pageCount += 1;
                }
                pageIndex = 0;
                selectedIndex = 0;
            }
            if (total == -1) {
                total = results.parts.length;
                loaded = 0;
            }

            boolean allLoaded = true;
            for (int i = 0; i < results.parts.length; i++) {
                if (results.parts[i] == null) {
                    allLoaded = false;
                    if (loaded < i) {
                        loaded = i;
                    }
                    break;
                }
            }
            if (allLoaded) {
                loaded = total;
                this.allLoaded = true;
            }
        } else {
            advanceLoadingFrame();
        }

        repaint();
    }

    public void paint(Graphics g) {
        marginRight = 0;
        marginLeft = 0;
        graphics = g;
        beginFrame();

        alignment = -1;

        if (total == -1) {
            drawLabeledRowAligned("Searching...", "", "", true);
            useBoldStyle();
            alignment = 0;
            drawLoading();
        } else {
            drawLabeledRowAligned(loaded + "", "Products", "Min Price", true);

            useBoldStyle();
            marginRight = 2;
            marginLeft = 2;
            resetX();

            if (total == 0) {
                alignment = 0;
                drawText("");
                drawText("No products matched.");
                drawText("");
                drawText("Please refine your search");
                drawText("Hit \"Prev\" to search again.");
                alignment = -1;

                verticalMode = 1;
                useTitleStyle();
                marginRight = 0;
                marginLeft = 0;

                drawLabeledRowAligned("0) Home", "", "", true);

                verticalMode = 0;

                backCmd = clearCommand(backCmd);
                nextCmd = clearCommand(nextCmd);
                moreCmd = clearCommand(moreCmd);
                prevCmd = ensureCommand(prevCmd, "Prev", Command.BACK, 1);
                endFrame();
                return;
            }

            marginRight = 2;
            marginLeft = 2;
            resetX();
            optionsTop = lineY;

            int i, y;
            int start = (pageIndex) * perPage;
            for (i = start, y = 0; results.parts != null && i < results.parts.length && y < perPage; i++, y++) {
                if (results.parts[i] != null) {
                    String pn = results.parts[i].header.value;
                    long minPrice = -1;
                    if (results.parts[i].records != null && results.parts[i].records.length > 0) {
                        minPrice = results.parts[i].records[0].price / 100;
                    }
                    drawLabeledRow((y + 1) + ")", pn, (minPrice == -1 ? "--" : "$" + minPrice));
                } else {
                    drawLabeledRow((y + 1) + ")", "(loading...)", "--");
                }
            }

            optionsBottom = lineY;
            optionCount = y;
            optionHeight = currentStyle.glyphHeight;

            marginRight = 0;
            marginLeft = 0;
            resetX();

            String homeMsg = "0) Home";
            String nextMsg = "";
            if (total != -1) {
                nextMsg = "p" + (pageIndex + 1) + "/" + pageCount;
            }
            if (pageIndex != 0) {
                prevCmd = clearCommand(prevCmd);
                backCmd = ensureCommand(backCmd, "Back", Command.BACK, 1);
            } else {
                backCmd = clearCommand(backCmd);
                prevCmd = ensureCommand(prevCmd, "Prev", Command.BACK, 1);
            }
            if (pageCount - 1 > pageIndex) {
                if (pageIndex == 0) {
                    nextCmd = clearCommand(nextCmd);
                    moreCmd = ensureCommand(moreCmd, "See More", Command.OK, 1);
                } else {
                    moreCmd = clearCommand(moreCmd);
                    nextCmd = ensureCommand(nextCmd, "Next", Command.OK, 1);
                }
            } else {
                moreCmd = clearCommand(moreCmd);
                nextCmd = clearCommand(nextCmd);
            }
            if (total != -1) {
                alignment = 0;
                verticalMode = 1;
                useTitleStyle();
                drawLabeledRowAligned(homeMsg, "", nextMsg, true);
                verticalMode = 0;
            }

            drawSelection();
        }

        endFrame();
    }

    public void openProduct(int i) {
        if (i > perPage) {
            return;
        }
        i = (i - 1) + pageIndex * perPage;

        if (results.parts == null
            || i >= results.parts.length || results.parts[i] == null) {
            return;
        }

        moreCmd = clearCommand(moreCmd);
        nextCmd = clearCommand(nextCmd);
        prevCmd = clearCommand(prevCmd);
        backCmd = clearCommand(backCmd);

        app.handleEvent(AppController.PRODUCT_SELECT, results.parts[i]);
    }

    public void keyReleased(int code) {
        if (handleNavigationKey(code)) {
            return;
        }

        int digit = selectDigitOnFire(code);
        if (digit != -1) {
            code = digit;
        }

        switch (code) {
        case Canvas.KEY_NUM0:
            app.handleEvent(AppController.RESULTS_HOME);
            break;
        case Canvas.KEY_NUM1:
            openProduct(1);
            break;
        case Canvas.KEY_NUM2:
            openProduct(2);
            break;
        case Canvas.KEY_NUM3:
            openProduct(3);
            break;
        case Canvas.KEY_NUM4:
            openProduct(4);
            break;
        case Canvas.KEY_NUM5:
            openProduct(5);
            break;
        case Canvas.KEY_NUM6:
            openProduct(6);
            break;
        case Canvas.KEY_NUM7:
            openProduct(7);
            break;
        case Canvas.KEY_NUM8:
            openProduct(8);
            break;
        case Canvas.KEY_NUM9:
            openProduct(9);
            break;
        }
    }

    public void layout() {
        rows = (screenHeight - (getDefaultStyle().glyphHeight + getTitleStyle().glyphHeight)) / getBoldStyle().glyphHeight;
        perPage = rows;
        if (perPage > 9) {
            perPage = 9;
        }
        selectedIndex = 0;
    }

    public void commandAction(Command c, Displayable d) {
        if (CommandFilter.isHandled(this, c)) {
            keyReleased(digitForSelection());
            return;
        }
        if (c == prevCmd) {
            app.handleEvent(AppController.RESULTS_PREV);
        } else if (c == backCmd) {
            if (pageIndex > 0) {
                pageIndex--;
                selectedIndex = 0;
                repaint();
            }
        } else if (c == nextCmd || c == moreCmd) {
            if (pageIndex < pageCount - 1) {
                pageIndex += 1;
                selectedIndex = 0;
                repaint();
            }
        }
    }
}
