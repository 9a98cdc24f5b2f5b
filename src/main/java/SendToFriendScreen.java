/*
 * Shows progress for a send-to-friend request and then its result. Each onEnter call advances the
 * loading animation and repaints until the SyncPacket carries text or is cancelled. After that,
 * the result is shown with an OK command that reports BACK to the controller.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class SendToFriendScreen extends MenuCanvas implements CommandListener {

    public SyncPacket request = null;

    public AppController controller;

    /**
     * Set once a result is shown, so later onEnter calls return immediately.
     */
    public boolean sent = false;

    public Command okCommand = null;

    public SendToFriendScreen(AppController d, SessionManager u, SyncPacket packet) {

        request = packet;
        controller = d;

        okCommand = new Command("OK", Command.OK, 1);

        loadLoadingImages();
    }

    public final void onEnter() {
        if (sent) return;
        // A cancelled request is given an error text, which sends paint down its result branch.
        if (request.cancelled) {
            request.text = "Communications error while sending to friend; please try again later";
            sent = true;
            repaint();
            // The listener is attached only once a result exists, so OK has no effect before that.
            setCommandListener(this);
            return;
        }

        advanceLoadingFrame();
        if (request.text != null) {
            sent = true;
            repaint();
            setCommandListener(this);
            return;
        }
        repaint();
    }

    public final void paint(Graphics g) {

        graphics = g;
        marginRight = 0;
        marginLeft = 0;
        
        beginFrame();

        alignment = 0;

        // While text is null the request is still pending, so the spinner is drawn instead of a
        // result.
        if (request.text == null) {
            drawLabeledRowAligned("Sending to Friend...", "", "", true);
            marginRight = 2;
            marginLeft = 2;
            useBoldStyle();
            alignment = 0;
            drawText("Contacting server...");
            drawLoading();
        }
        else {
            drawLabeledRowAligned("Send to Friend Result", "", "", true);
            marginRight = 2;
            marginLeft = 2;
            useBoldStyle();
            alignment = 0;
            drawText("");
            drawText(request.text);
            // OK appears only alongside the result; addCommand runs on each paint of that branch.
            addCommand(okCommand);
        }

        endFrame();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            controller.handleEvent(AppController.BACK);
        }
    }
}
