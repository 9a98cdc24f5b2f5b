import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class PersonalizeScreen extends MenuCanvas implements CommandListener {

    public AppController app = null;
    public SessionManager profile = null;
    public Form form = null;
    public TextField firstName = null;
    public TextField lastName = null;
    public TextField email = null;
    public TextField zipCode = null;
    public TextField distance = null;
    public Command cancelCmd = null;
    public Command saveCmd = null;

    public PersonalizeScreen(AppController ctrl, SessionManager p) {
        app = ctrl;
        profile = p;
        form = new Form("Personalize");
        firstName = new TextField("First Name", profile.setFirstName(""), 16, TextField.ANY);
        lastName = new TextField("Last Name", profile.setLastName(""), 16, TextField.ANY);
        email = new TextField("My Email", profile.setEmail(""), 32, TextField.ANY);
        zipCode = new TextField("Default Zip Code", profile.setLastZip(""), 6, TextField.NUMERIC);
        distance = new TextField("Searchable Distance (miles)", profile.setLastDistance(""), 5, TextField.NUMERIC);
        cancelCmd = new Command("Cancel", Command.BACK, 2);
        saveCmd = new Command("Save", Command.OK, 1);

        form.append("Mobile Number: " + profile.mobileNumber);
        form.append(firstName);
        form.append(lastName);
        form.append(email);
        form.append(zipCode);
        form.append(distance);
        form.addCommand(cancelCmd);
        form.addCommand(saveCmd);
        form.setCommandListener(this);
    }

    public void show(Display display) {
        display.setCurrent(form);
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd != cancelCmd && cmd == saveCmd) {
            profile.setLastZip(zipCode.getString());
            profile.setEmail(email.getString());
            profile.setLastDistance(distance.getString());
            profile.setFirstName(firstName.getString());
            profile.setLastName(lastName.getString());
            profile.saveSettings();
        }
        app.handleEvent(AppController.BACK);
    }
}
