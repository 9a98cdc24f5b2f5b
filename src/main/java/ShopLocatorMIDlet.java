import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the settings, the request cache and the controller once.
 * The server's address is the JAD's ShopLocator-Server property.
 */
public final class ShopLocatorMIDlet extends MIDlet {

    public AppController controller = null;

    protected void startApp() {
        if (controller == null) {
            HttpClient.host = getAppProperty("ShopLocator-Server");
            SessionManager settings = new SessionManager();
            controller = new AppController(0, settings, new RequestCache(settings), this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (controller != null) {
            controller.shutdown();
        }
    }
}
