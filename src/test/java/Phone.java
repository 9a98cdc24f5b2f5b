import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * The phone the tests use: the MIDlet started once a JVM in MicroEmulator's Headless mode,
 * from a JAD whose server is a free loopback port, and a user's hands and eyes on it.
 */
public final class Phone {

    public static int port = -1;
    public static ShopLocatorMIDlet midlet = null;

    public static synchronized ShopLocatorMIDlet start() throws Exception {
        if (midlet == null) {
            ServerSocket s = new ServerSocket(0);
            port = s.getLocalPort();
            s.close();
            File jad = File.createTempFile("shoplocator", ".jad");
            jad.deleteOnExit();
            FileWriter w = new FileWriter(jad);
            w.write("MIDlet-1: ShopLocator, , ShopLocatorMIDlet\nMIDlet-Name: ShopLocator\n"
                    + "MIDlet-Vendor: ShopLocator\nMIDlet-Version: 1.0\n"
                    + "ShopLocator-Server: http://127.0.0.1:" + port + "\n");
            w.close();
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", jad.getPath(), "ShopLocatorMIDlet"});
            for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof ShopLocatorMIDlet); i++) {
                Thread.sleep(100);
            }
            midlet = (ShopLocatorMIDlet) MIDletBridge.getCurrentMIDlet();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    if (server != null) {
                        server.destroy();
                    }
                }
            });
        }
        return midlet;
    }

    public static Process server = null;

    /** Starts the stand-in server (stubs/ShopServer.java), fresh, on the JAD's port. */
    public static void startServer() throws Exception {
        start();
        stopServer();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShopServer.java", "" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        for (int i = 0; i < 300; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the stand-in server did not start");
    }

    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    /** A new start of the MIDlet, on an empty RecordStore when wipe is set. */
    public static AppController restart(boolean wipe) throws Exception {
        start();
        if (midlet.controller != null) {
            midlet.controller.running = false;
            midlet.controller.shutdown();
        }
        if (wipe) {
            String[] names = RecordStore.listRecordStores();
            for (int i = 0; names != null && i < names.length; i++) {
                RecordStore.deleteRecordStore(names[i]);
            }
        }
        midlet.controller = null;
        midlet.startApp();
        return midlet.controller;
    }

    /** After Exit: MicroEmulator starts the MIDlet anew, on the RecordStores it keeps. */
    public static AppController relaunch() throws Exception {
        ShopLocatorMIDlet old = midlet;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == old
                || !(MIDletBridge.getCurrentMIDlet() instanceof ShopLocatorMIDlet)); i++) {
            Thread.sleep(100);
        }
        midlet = (ShopLocatorMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet.controller;
    }

    /** A first start, registration skipped: the main menu. */
    public static AppController skipToMenu() throws Exception {
        AppController app = restart(true);
        waitFor("Register Your Phone");
        command("Skip");
        waitFor("1) My Shopping List");
        return app;
    }

    /** A first start and the number registered: the main menu after the first sync. */
    public static AppController register(String number) throws Exception {
        AppController app = restart(true);
        waitFor("Register Your Phone");
        type(number);
        text((MenuCanvas) display().getCurrent());
        command("Register");
        waitFor("1) My Shopping List");
        return app;
    }

    /** Main menu 2, the keyword and the zip typed in, Search. */
    public static void search(final AppController app, final String keyword, final String zip) throws Exception {
        press('2');
        showing(javax.microedition.lcdui.Form.class);
        ui(new Runnable() {
            public void run() {
                ((SearchScreen) app.searchScreen).searchField.setString(keyword);
                ((SearchScreen) app.searchScreen).zipField.setString(zip);
            }
        });
        command("Search");
    }

    public static Display display() {
        return Display.getDisplay(midlet);
    }

    /** Runs a user's action in the display's own thread, between paints, and lets the screen it shows come up. */
    public static void ui(Runnable action) throws Exception {
        Display display = display();
        serially(display, action);
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return; // Exit: the MIDlet is gone
        }
        serially(display, new Runnable() {
            public void run() {
            }
        });
    }

    public static void serially(Display display, final Runnable action) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the display did not run the action");
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Presses and releases a key on the current screen, as the phone's keypad does. */
    public static void press(final int keyCode) throws Exception {
        ui(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
            }
        });
    }

    /** Presses keys one after another. */
    public static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** The labels of the current screen's soft-key commands, read between paints. */
    public static String commands() throws Exception {
        final StringBuffer labels = new StringBuffer();
        ui(new Runnable() {
            public void run() {
                Vector all = commandsOf(display().getCurrent());
                for (int i = 0; i < all.size(); i++) {
                    labels.append('[').append(((Command) all.elementAt(i)).getLabel()).append(']');
                }
            }
        });
        return labels.toString();
    }

    /** Picks the current screen's command of this label, as its soft key does. */
    public static void command(final String label) throws Exception {
        ui(new Runnable() {
            public void run() {
                Displayable current = display().getCurrent();
                Vector all = commandsOf(current);
                for (int i = 0; i < all.size(); i++) {
                    if (((Command) all.elementAt(i)).getLabel().equals(label)) {
                        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
                                .commandAction((Command) all.elementAt(i), current);
                        return;
                    }
                }
                throw new AssertionError("no command " + label + " on " + current);
            }
        });
    }

    static Vector commandsOf(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector) m.invoke(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text the canvas paints now, a line a row, read back from the bitmap font's glyphs. */
    public static String text(final MenuCanvas screen) throws Exception {
        final TextGraphics g = new TextGraphics();
        ui(new Runnable() {
            public void run() {
                screen.paint(g);
            }
        });
        return g.text();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, the current screen repainted meanwhile. */
    public static boolean until(Condition c) throws Exception {
        for (int i = 0; i < 100 && !c.holds(); i++) {
            if (display().getCurrent() instanceof MenuCanvas) {
                text((MenuCanvas) display().getCurrent());
            }
            Thread.sleep(100);
        }
        return c.holds();
    }

    /** Waits until the display shows this screen. */
    public static boolean shows(Displayable screen) throws Exception {
        for (int i = 0; i < 100 && display().getCurrent() != screen; i++) {
            Thread.sleep(100);
        }
        return display().getCurrent() == screen;
    }

    /** Waits until the display shows a screen of this kind; returns it. */
    public static Displayable showing(Class kind) throws Exception {
        for (int i = 0; i < 100 && !kind.isInstance(display().getCurrent()); i++) {
            Thread.sleep(100);
        }
        return display().getCurrent();
    }

    /** Waits until the current screen's text, its rows on one line, holds the words; returns that line. */
    public static String waitFor(String words) throws Exception {
        String shown = "";
        for (int i = 0; i < 100; i++) {
            Displayable d = display().getCurrent();
            if (d instanceof MenuCanvas) {
                shown = text((MenuCanvas) d).replace('\n', ' ').replaceAll(" +", " ");
                if (shown.indexOf(words) >= 0) {
                    return shown;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("\"" + words + "\" not shown; the screen shows:\n" + shown);
    }

    public static final class TextGraphics extends Graphics {
        public TreeMap rows = new TreeMap();
        public int color = 0;

        public void drawImage(Image img, int x, int y, int anchor) {
            BitmapFont[] fonts = {MenuCanvas.defaultStyle, MenuCanvas.titleStyle,
                    MenuCanvas.dimStyle, MenuCanvas.boldStyle};
            for (int f = 0; f < fonts.length; f++) {
                for (int ch = 0; ch < 128; ch++) {
                    if (fonts[f].glyphCache[ch] == img || fonts[f].altGlyphCache[ch] == img) {
                        TreeMap row = (TreeMap) rows.get(new Integer(y));
                        if (row == null) {
                            rows.put(new Integer(y), row = new TreeMap());
                        }
                        row.put(new Integer(x), new Character((char) ch));
                        return;
                    }
                }
            }
        }

        public String text() {
            StringBuffer b = new StringBuffer();
            for (Object row : rows.values()) {
                int end = -1;
                for (Object x : ((TreeMap) row).keySet()) {
                    if (end != -1 && ((Integer) x).intValue() > end + 12) {
                        b.append(' ');
                    }
                    char ch = ((Character) ((TreeMap) row).get(x)).charValue();
                    b.append(ch);
                    end = ((Integer) x).intValue();
                }
                b.append('\n');
            }
            return b.toString().replaceAll(" +", " ");
        }

        /** A filled rectangle hides the text under it, as the options menu hides the list. */
        public void fillRect(int x, int y, int w, int h) {
            for (Object row : rows.subMap(new Integer(y), new Integer(y + h)).values()) {
                ((TreeMap) row).subMap(new Integer(x), new Integer(x + w)).clear();
            }
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void setColor(int rgb) {
            color = rgb;
        }

        public void setColor(int r, int g, int b) {
            color = (r << 16) | (g << 8) | b;
        }

        public int getColor() {
            return color;
        }

        public void setStrokeStyle(int style) {
        }
    }
}
