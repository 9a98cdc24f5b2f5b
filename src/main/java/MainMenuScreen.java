/*
 * Draws the home menu, a splash header above four numbered choices, and turns key releases into
 * controller events. paint picks margins from the screen width, draws the header, then brackets
 * the four option lines with optionsTop, optionsBottom and optionHeight so the inherited
 * drawSelection can place the highlight. keyReleased first lets the base class consume navigation
 * keys, then lets it swap in a digit, and sends digits 1 to 4 to the controller. Other digits do
 * nothing, and any other key shows a help alert. The Exit command sends QUIT, and commands claimed
 * by CommandFilter are replayed as the selected digit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Main menu canvas screen.
 */
public final class MainMenuScreen extends MenuCanvas implements CommandListener {

    public AppController controller;
    public Command exitCommand = null;
    public SplashScreen menuHeader = null;

    // --- Constructor ---
    public MainMenuScreen(AppController controller, SessionManager dataStore) {
        // Store controller
        this.controller = controller;

        // Prepare header splash canvas
        this.menuHeader = new SplashScreen(this);

        // Initialize menu commands and listener
        this.exitCommand = this.ensureCommand(this.exitCommand, "Exit", Command.EXIT, 1);
        this.setCommandListener(this);

        // Initialize navigation state
        this.selectedIndex = 0;
        // Matches the four option lines drawn in paint.
        this.optionCount = 4;
    }

    public final void onEnter() {
        // Request a repaint
        this.repaint();
    }

    // --- Paint ---
    public final void paint(Graphics g) {
        this.marginLeft = 5;
        this.marginRight = 2;
        // Screens under 176 pixels wide use margins of 2 and 0 in place of 5 and 2, leaving more
        // room for the option text.
        if (MenuCanvas.screenWidth < 176) {
            this.marginLeft = 2;
            this.marginRight = 0;
        }

        this.graphics = g;
        this.alignment = 0;
        this.beginFrame();

        // Draw header splash and menu list
        this.menuHeader.paintSplash(this, g);
        this.alignment = -1;
        this.useBoldStyle();
        this.lineY += 3;
        // optionsTop and optionsBottom bracket the four option lines, so the selection bar is
        // drawn only over them.
        this.optionsTop = this.lineY;
        this.drawText("1) My Shopping List");
        this.drawText("2) Search for Products");
        this.drawText("3) Recently Viewed");
        this.drawText("4) Personalize");
        this.optionsBottom = this.lineY;
        this.optionHeight = this.currentStyle.glyphHeight;
        this.drawSelection();
        this.endFrame();
    }

    // --- Key input ---
    public final void keyReleased(int keycode) {
        if (super.handleNavigationKey(keycode)) {
            return;
        }

        // When the base class returns a digit for this key, and -1 otherwise, that digit replaces
        // the key code, so the switch below handles both.
        int fired = super.selectDigitOnFire(keycode);
        if (fired != -1) {
            keycode = fired;
        }

        switch (keycode) {
            // 0 does nothing here, since this screen sets no options menu.
            case Canvas.KEY_NUM0: {
                break;
            }

            case Canvas.KEY_NUM1: {
                this.controller.handleEvent(AppController.MSL_FIND);
                break;
            }

            case Canvas.KEY_NUM2: {
                this.controller.handleEvent(AppController.MSL_KEYWORD);
                break;
            }

            case Canvas.KEY_NUM3: {
                this.controller.handleEvent(AppController.RECENT_VIEW);
                break;
            }

            case Canvas.KEY_NUM4: {
                this.controller.handleEvent(AppController.PERSONALIZE);
                break;
            }

            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9: {
                break;
            }

            // Any key that is neither a digit nor consumed by navigation shows a help alert for
            // 4500 ms.
            default: {
                this.controller.showAlert("Shopper Help", "Navigate by number!\r\n\r\nPlease use numbers 1-9 to make a selection and 0 for the options menu where available.", 4500);
            }
        }
    }

    // --- Command handler ---
    public final void commandAction(Command c, Displayable d) {
        // A command claimed by CommandFilter is turned into the digit of the current selection and
        // handled like a key press.
        if (CommandFilter.isHandled(this, c)) {
            this.keyReleased(this.digitForSelection());
            return;
        }

        if (c == this.exitCommand) {
            this.controller.handleEvent(AppController.QUIT);
        }
    }
}
