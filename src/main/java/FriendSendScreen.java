import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FriendSendScreen extends MenuCanvas implements CommandListener {

    public AppController app = null;
    public SessionManager profile = null;
    public FriendInvite product = null;
    public Form form = null;
    public TextField toField = null;
    public TextField messageField = null;
    public Command backCmd = null;
    public Command sendCmd = null;
    public Display display = null;
    public String senderNumber = "";
    public String recipient = "";
    public String messageValue = "";

    public FriendSendScreen(AppController ctrl, SessionManager p, FriendInvite r) {
        app = ctrl;
        profile = p;
        product = r;

        backCmd = new Command("Back", Command.BACK, 2);
        sendCmd = new Command("Send", Command.OK, 1);
        senderNumber = profile.mobileNumber;

        buildForm();
    }

    public void buildForm() {
        form = new Form("Sending: " + product.title);
        form.append("Send this product to a friend's mobile phone!");
        toField = new TextField("To:", recipient, 10, TextField.PHONENUMBER);
        messageField = new TextField("Message:", messageValue, 50, TextField.ANY);
        form.append(toField);
        form.append(messageField);
        form.addCommand(backCmd);
        form.addCommand(sendCmd);
        show(null);
        form.setCommandListener(this);
    }

    public void show(Display display) {
        if (display != null) {
            this.display = display;
        }
        if (this.display == null) {
            return;
        }
        this.display.setCurrent(form);
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd == backCmd) {
            app.handleEvent(AppController.BACK);
        } else if (cmd == sendCmd) {
            app.handleEvent(AppController.FRIEND_SEND,
                            toField.getString(), senderNumber,
                            messageField.getString(), product.digest);
            return;
        } 
    }
}
