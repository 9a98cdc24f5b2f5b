/*
 * Shows an LCDUI form for emailing a product, pre-filled with the session's email address as
 * recipient and "Re: " plus the product title as subject. The constructor builds the form, but it
 * appears only after show is given a Display. Send passes the three field texts and the product
 * digest to the controller as EMAIL_SEND, and Back raises BACK.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class EmailComposer
		extends MenuCanvas
		implements CommandListener
{
	public AppController controller;
	public SessionManager session;
	public FriendInvite product = null;
	public Form form = null;
	public TextField toField = null;
	public TextField subjectField = null;
	public TextField bodyField = null;
	public Command backCommand = null;
	public Command sendCommand = null;
	public Display display = null;
	/**
	 * Initial texts for the fields; edits made in the form are read from the TextFields and are
	 * not written back here.
	 */
	public String toAddress = "";
	public String subjectText = "";
	public String bodyText = "";

	public EmailComposer(AppController app, SessionManager session, FriendInvite product)
	{
		this.controller = app;
		this.session = session;
		this.product = product;

		this.backCommand = new Command("Back", Command.BACK, 2);
		this.sendCommand = new Command("Send", Command.OK, 1);

		this.toAddress = this.session.email;
		this.subjectText = ("Re: " + this.product.title);
		buildForm();
	}

	public final void buildForm()
	{
		this.form = new Form("Email: " + this.product.title);
		this.form.append("Email this product\n");

		// MIDP TextField throws IllegalArgumentException if the initial text exceeds the maximum
		// size given here, e.g. a subject longer than 100 characters.
		this.toField = new TextField("To:", this.toAddress, 64, TextField.ANY);
		this.subjectField = new TextField("Subject:", this.subjectText, 100, TextField.ANY);
		this.bodyField = new TextField("Message:", this.bodyText, 255, TextField.ANY);

		this.form.append(this.toField);
		this.form.append(this.subjectField);
		this.form.append(this.bodyField);

		this.form.addCommand(this.backCommand);
		this.form.addCommand(this.sendCommand);

		// When called from the constructor no Display is known yet, so this call returns without
		// showing the form.
		show(null);

		this.form.setCommandListener( this);
	}

	public final void show(Display display)
	{
		if ( display != null )
		{
			// A Display passed once is remembered, so later show(null) calls reuse it.
			this.display = display;
		}
		if ( this.display == null )
		{
			return;
		}
		this.display.setCurrent(this.form);
	}

	public final void commandAction(Command cmd, Displayable d)
	{
		if ( cmd == this.backCommand )
		{
			this.controller.handleEvent(AppController.BACK);
		}
		else if ( cmd == this.sendCommand )
		{
			this.controller.handleEvent(AppController.EMAIL_SEND,
					this.toField.getString(),
					this.subjectField.getString(),
					this.bodyField.getString(),
					this.product.digest);
		}
	}
}
