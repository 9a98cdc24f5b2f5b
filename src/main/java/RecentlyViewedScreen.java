import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Lists the product details held in the request cache, newest first.
 */
public final class RecentlyViewedScreen extends MenuCanvas implements CommandListener {

    public AppController navigator;
    public Vector items = new Vector();
    public int rowsPerPage = -1;
    public Command backCommand = null;

    public RecentlyViewedScreen(AppController navigator, RequestCache cache, SessionManager settings) {
        this.navigator = navigator;

        // the details are cached under keys of type 3 (store list) and 7 (shopping list)
        Vector times = new Vector();
        Enumeration keys = cache.entries.keys();
        while (keys.hasMoreElements()) {
            ByteKey key = (ByteKey) keys.nextElement();
            TimestampedData value = (TimestampedData) cache.entries.get(key);
            if ((key.bytes[0] != 3 && key.bytes[0] != 7) || value == null || value.data == null) {
                continue;
            }

            Object[] fields = ByteUtils.unpackFields("b*8*8", key.bytes);
            Settings pref = new Settings();
            pref.requestType = key.bytes[0];
            pref.session = (byte[]) fields[1];
            pref.data = (byte[]) fields[2];
            ResponseDecoder dl = new ResponseDecoder(pref, null);
            dl.onData(value.data, value.data.length);
            dl.onComplete();
            if (!dl.headerDone) {
                continue;
            }
            dl.entry = new CacheEntry(dl.header.digest, dl.header.price,
                    "online".equals(dl.header.storeType) ? 0 : -1);

            int i = 0;
            while (i < times.size() && ((Long) times.elementAt(i)).longValue() >= value.timestamp) {
                i++;
            }
            times.insertElementAt(new Long(value.timestamp), i);
            items.insertElementAt(dl, i);
        }

        layout();
        backCommand = ensureCommand(backCommand, "Back", Command.BACK, 1);
        setCommandListener(this);
    }

    public final void layout() {
        rowsPerPage = (screenHeight - (getDefaultStyle().glyphHeight
                + getBoldStyle().glyphHeight + getTitleStyle().glyphHeight))
                / getBoldStyle().glyphHeight;
        if (rowsPerPage > 9)
            rowsPerPage = 9;
        selectedIndex = 0;
    }

    public final void paint(Graphics g) {
        marginRight = 0;
        marginLeft = 0;
        graphics = g;

        beginFrame();
        alignment = 0;
        drawTextAligned("Recently Viewed", true);
        useBoldStyle();
        marginRight = 2;
        marginLeft = 2;
        alignment = -1;

        if (items.size() == 0) {
            drawText("");
            drawText("No products have been viewed yet.");
            endFrame();
            return;
        }

        optionsTop = lineY;
        int i = 0;
        for (; i < items.size() && i < rowsPerPage; i++) {
            drawLabeledRow((i + 1) + ")", ((ResponseDecoder) items.elementAt(i)).header.title, "");
        }
        optionsBottom = lineY;
        optionHeight = currentStyle.glyphHeight;
        optionCount = i;

        drawSelection();
        endFrame();
    }

    public final void keyReleased(int keyCode) {
        if (handleNavigationKey(keyCode))
            return;

        int digit = selectDigitOnFire(keyCode);
        if (digit != -1)
            keyCode = digit;

        int index = keyCode - '1';
        if (index >= 0 && index < rowsPerPage && index < items.size()) {
            navigator.handleEvent(AppController.PRODUCT_SELECT, items.elementAt(index));
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (CommandFilter.isHandled(this, c)) {
            keyReleased(digitForSelection());
            return;
        }
        if (c == backCommand) {
            navigator.handleEvent(AppController.BACK);
        }
    }
}
