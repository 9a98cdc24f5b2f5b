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

        int fired = super.selectDigitOnFire(keycode);
        if (fired != -1) {
            keycode = fired;
        }

        switch (keycode) {
            case 48: {
                break;
            }

            case 49: {
                this.controller.handleEvent(1);
                break;
            }

            case 50: {
                this.controller.handleEvent(2);
                break;
            }

            case 51: {
                this.controller.handleEvent(15);
                break;
            }

            case 52: {
                this.controller.handleEvent(19);
                break;
            }

            case 53:
            case 54:
            case 55:
            case 56:
            case 57: {
                break;
            }

            default: {
                this.controller.showAlert("Shopper Help", "Navigate by number!\r\n\r\nPlease use numbers 1-9 to make a selection and 0 for the options menu where available.", 4500);
            }
        }
    }

    // --- Command handler ---
    public final void commandAction(Command c, Displayable d) {
        if (CommandFilter.isHandled(this, c)) {
            this.keyReleased(this.digitForSelection());
            return;
        }

        if (c == this.exitCommand) {
            this.controller.handleEvent(3);
        }
    }
}
