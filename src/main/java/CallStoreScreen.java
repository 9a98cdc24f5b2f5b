/*
 * Shows a confirmation screen for phoning the store named in a FriendInvite. On Call it asks the
 * platform to open a tel: URL built from the digits of the invite's phone number. Both the call
 * outcome and Back are reported to the controller as events.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class CallStoreScreen extends MenuCanvas implements CommandListener {

    public Command callCommand = null;

    public Command backCommand = null;

    public AppController controller = null;

    public FriendInvite header = null;

    public String phoneNumber;

    public CallStoreScreen(AppController caller, FriendInvite target) {
        
        controller = caller;
        header = target;
        screenWidth = getWidth();
        screenHeight = getHeight();
        phoneNumber = header.phone;
        
        backCommand = ensureCommand(backCommand, "Back", Command.BACK, 1);
        callCommand = ensureCommand(callCommand, "Call", Command.OK, 1);
        setCommandListener(this);
    }

    public final void paint(Graphics g) {

        // The margins are shared drawing state that paint widens to 2 further down, so each
        // repaint must reset them first.
        marginRight = 0;
        marginLeft = 0;
        graphics = g;

        beginFrame();

        alignment = 0;
        drawTextAligned("Call Store", true);
        drawTextAligned(header.store, true);

        marginRight = 2;
        marginLeft = 2;

        useBoldStyle();
        alignment = 0;
        drawText("");
        drawText("Preparing to call " + phoneNumber);
        drawText("Press 'Call' to proceed, or 'Back' to abort.");

        endFrame();
    }

    public final void commandAction(Command c, Displayable d) {

        if (c == callCommand) {
            try {
                // Under MIDP, platformRequest returns true when the MIDlet must exit before the
                // request can be served. Here true is reported as CALL_STARTED and false as BACK.
                boolean success = controller.midlet.platformRequest(
                        "tel:" + ByteUtils.extractDigits(phoneNumber));
                if (success)
                    controller.handleEvent(AppController.CALL_STARTED);
                else
                    controller.handleEvent(AppController.BACK);
            }
            catch (ConnectionNotFoundException cnfe) {
                // Reached when the platform cannot handle the tel: URL; the invite is passed along
                // with the event.
                controller.handleEvent(11, header);
            }
        }
        else if (c == backCommand) {
            controller.handleEvent(AppController.BACK);
        }
    }
}
