/*
 * Collects a phone number from the keypad, then shows the outcome of a registration exchange.
 * Whether a ServerExchange was supplied picks the mode. Without one, paint draws the number box
 * and offers Skip, Del or Register according to the number's length, and Register builds a
 * LoginRecord-backed ServerExchange and hands it to the controller. With one, paint shows progress
 * until the exchange is done, then either an error or, on status 0, copies the new credentials
 * into the session and raises REGISTER_CONFIRMED. The done flag stops onEnter from repainting once
 * the screen is final.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class RegistrationScreen
		extends MenuCanvas
		implements CommandListener
{
	public AppController app;
	public SessionManager settings;
	/**
	 * When set, each new screen starts from this number instead of an empty one.
	 */
	public static String savedNumber = null;
	public String number = "";
	public Command skipCommand = null;
	public Command deleteCommand = null;
	public Command registerCommand = null;
	public Command backCommand = null;
	public ServerExchange registrar = null;
	public String footerText = "";
	/**
	 * Set by paint when the current screen needs no further updates; onEnter does nothing while it
	 * is true.
	 */
	public boolean done = false;

	public RegistrationScreen(AppController app, SessionManager session, ServerExchange serverExchange, String footerText)
	{
		this.app = app;
		this.settings = session;
		this.footerText = footerText;

		this.registrar = serverExchange;

		setCommandListener( this);
		loadLoadingImages();
		this.done = false;

		if ( savedNumber != null )
		{
			this.number = savedNumber;
		}
	}

	public final String formatNumber()
	{
		String fmt = null;
		int l = this.number.length();
		if ( l < 1 )
		{
			return this.number;
		}
		// A leading 1 is split 1-3-3-rest, e.g. "15551234567" becomes "1-555-123-4567" and "1555"
		// becomes "1-555-"; a trailing dash appears as soon as a group is complete.
		if ( this.number.charAt(0) == '1' )
		{
			if ( l >= 7 )
			{
				fmt = "1-" + this.number.substring(1, 4) + "-" + this.number.substring(4, 7) + "-";
				if ( l > 7 )
				{
					fmt = fmt + this.number.substring(7);
				}
			}
			else if ( l >= 4 )
			{
				fmt = "1-" + this.number.substring(1, 4) + "-";
				if ( l > 4 )
				{
					fmt = fmt + this.number.substring(4);
				}
			}
			else
			{
				fmt = "1-";
				if ( l > 1 )
				{
					fmt = fmt + this.number.substring(1);
				}
			}
		}
		else if ( l > 10 )
		{
			fmt = this.number.substring(0, 1) + "-" + this.number.substring(1, 4) + "-" + this.number.substring(4, 7) + "-" + this.number.substring(7);
		}
		else if ( l >= 6 )
		{
			fmt = this.number.substring(0, 3) + "-" + this.number.substring(3, 6) + "-";
			if ( l > 6 )
			{
				fmt = fmt + this.number.substring(6);
			}
		}
		else if ( l >= 3 )
		{
			fmt = this.number.substring(0, 3) + "-";
			if ( l > 3 )
			{
				fmt = fmt + this.number.substring(3);
			}
		}
		else
		{
			fmt = this.number;
		}
		return fmt;
	}

	public final void onEnter()
	{
		if ( this.done )
		{
			return;
		}
		// While the exchange is pending, each call advances the loading animation; a cancelled
		// exchange is marked done here so the next paint shows the error.
		if (this.registrar != null && !this.registrar.done )
		{
			if (this.registrar.cancelled )
			{
				this.registrar.done = true;
			}
			advanceLoadingFrame();
		}
		repaint();
	}

	public final void appendDigit(String digit)
	{
		// A leading 1 allows 11 digits and any other start allows 10; further digits are ignored,
		// and the first digit is always accepted.
		if ( this.number.length() > 0 )
		{
			if ( this.number.charAt(0) == '1' )
			{
				if ( this.number.length() == 11 )
				{
					return;
				}
				this.number = (this.number + digit);
			}
			else
			{
				if ( this.number.length() == 10 )
				{
					return;
				}
				this.number = (this.number + digit);
			}
		}
		else
		{
			this.number = (this.number + digit);
		}
	}

	public final void deleteDigit()
	{
		if ( this.number.equals("") )
		{
			return;
		}
		// Drops the last digit; an empty number is left unchanged.
		this.number = this.number.substring(0, this.number.length() - 1);
	}

	public final void paint(Graphics g)
	{
		this.graphics = g;
		this.alignment = 0;
		beginFrame();

		// Margins are zero for the heading and text, then set to 6 for the number box below.
		this.marginRight = 0;
		this.marginLeft = 0;

		if (this.registrar == null )
		{
			drawTextAligned("Register Your Phone", true);
			drawText("");

			useBoldStyle();

			// Command fields are reassigned on every paint from the number's length: Skip when it
			// is empty, Del once a digit exists, and Register from 10 digits up.
			this.backCommand = clearCommand(this.backCommand);
			if ( this.number.length() > 0 )
			{
				this.skipCommand = clearCommand(this.skipCommand);
				this.deleteCommand = ensureCommand(this.deleteCommand, "Del", Command.CANCEL, 1);
			}
			else if ( this.number.length() == 0 )
			{
				this.skipCommand = ensureCommand(this.skipCommand, "Skip", Command.EXIT, 1);
				this.deleteCommand = clearCommand(this.deleteCommand);
			}
			if ( this.number.length() < 10 )
			{
				this.registerCommand = clearCommand(this.registerCommand);
			}
			else
			{
				this.registerCommand = ensureCommand(this.registerCommand, "Register", Command.OK, 1);
			}
			drawText(this.footerText);
			drawText("");

			int height = this.currentStyle.glyphHeight;
			this.marginRight = 6;
			this.marginLeft = 6;
			resetX();

			this.graphics.setColor(0, 0, 0);
			this.graphics.setStrokeStyle(0);
			// The box starts 2 pixels above and left of the text row and is one glyph tall plus 2,
			// so the formatted number sits inside it.
			this.graphics.drawRect(this.lineX - 2, this.lineY - 2, screenWidth - (this.marginLeft + this.marginRight) + 2, height + 2);
			drawLabeledRow("", formatNumber(), "");

			// Entry mode needs no ticking, because key presses and Del repaint directly.
			this.done = true;
		}
		else
		{
			this.backCommand = clearCommand(this.backCommand);
			this.deleteCommand = clearCommand(this.deleteCommand);
			this.registerCommand = clearCommand(this.registerCommand);
			if (!this.registrar.done )
				this.skipCommand = clearCommand(this.skipCommand);
			if (this.registrar.done )
			{
				if (this.registrar.cancelled )
				{
					drawTextAligned("Registration Error", true);
					drawText("");
					useBoldStyle();
					drawText("There was a problem communicating with the registration server. Please try registering again later.");

					drawText("(" + HttpClient.lastError + ")");
					drawText("If problems persist, visit mobilehelp.example for more information.");

					// Skip is offered here with type OK, unlike the EXIT type used in the other
					// Skip cases.
					this.skipCommand = ensureCommand(this.skipCommand, "Skip", Command.OK, 1);
				}
				else
				{
					// Status 0 takes the confirmation path: the exchange's user id, session id and
					// password become the session's, sessionCreated is reset to -1, and the mobile
					// number is taken from the request's phone bytes.
					if (this.registrar.status == 0 )
					{
						this.settings.userId = this.registrar.userId;
						this.settings.sessionId = this.registrar.sessionId;
						this.settings.password = this.registrar.password;
						this.settings.registered = true;
						this.settings.sessionCreated = -1L;
						this.settings.mobileNumber = ByteUtils.extractDigits(this.registrar.request.phoneNumber);

						this.app.handleEvent(AppController.REGISTER_CONFIRMED);
					}
					else
					{
						drawText("Could not register this number.");
						drawText("");
						drawText("Try again in a few minutes, or visit productsite.example for more information.");

						this.skipCommand = ensureCommand(this.skipCommand, "Skip", Command.EXIT, 1);
					}
				}
				// A finished exchange is final, so onEnter stops repainting.
				this.done = true;
			}
			else
			{
				drawTextAligned("Registering...", true);
				useBoldStyle();
				drawLoading();
				// Still pending, so onEnter keeps advancing and repainting.
				this.done = false;
			}
		}
		endFrame();
	}

	public final void keyPressed(int keyCode)
	{
		// MIDP number key codes equal the ASCII digits, so '0' to '9' match KEY_NUM0 to KEY_NUM9;
		// other keys only repaint.
		switch ( keyCode )
		{
			case '0':
				appendDigit("0");
				break;
			case '1':
				appendDigit("1");
				break;
			case '2':
				appendDigit("2");
				break;
			case '3':
				appendDigit("3");
				break;
			case '4':
				appendDigit("4");
				break;
			case '5':
				appendDigit("5");
				break;
			case '6':
				appendDigit("6");
				break;
			case '7':
				appendDigit("7");
				break;
			case '8':
				appendDigit("8");
				break;
			case '9':
				appendDigit("9");
		}
		repaint();
	}

	public final void commandAction(Command cmd, Displayable disp)
	{
		if ( cmd == this.registerCommand)
		{
			LoginRecord lr = new LoginRecord();
			// Register is only offered from 10 digits, so the number is not empty here; a leading
			// 1 is removed from the stored number itself before sending.
			if ( this.number.charAt(0) == '1' )
			{
				this.number = this.number.substring(1);
			}
			// ASCII digits are copied into a fixed 16-byte field with zero padding, e.g.
			// "5551234567" fills 10 bytes and leaves 6 zeros.
			byte[] phoneNumber = new byte[16];
			byte[] digits = this.number.getBytes();
			for (int i = 0; i < digits.length && i < phoneNumber.length; i++)
			{
				phoneNumber[i] = digits[i];
			}
			lr.phoneNumber = phoneNumber;
			// The password bytes are left as three zeros.
			lr.password = new byte[3];

			ServerExchange exchange = new ServerExchange(lr);

			// The exchange takes its request path from the record.
			exchange.path = lr.path;

			this.app.handleEvent(AppController.REGISTER, exchange);
		}
		else if ( cmd == this.deleteCommand)
		{
			deleteDigit();
			repaint();
		}
		else if ( cmd == this.skipCommand )
		{
			this.app.handleEvent(AppController.REGISTER_CANCELED);
		}
	}
}
