/*
 * Shows the progress and then the outcome of an email send held in a SyncResultPacket. Until the
 * packet has text, each onEnter call steps the shared loading animation and repaints, and paint
 * draws a waiting message with the animation. Once text is present, onEnter marks the result shown
 * and registers this screen as command listener. If the packet is cancelled, a communications
 * error text is put in place of the text first. From then on, paint draws the text and adds the OK
 * command, and choosing OK sends BACK to the AppController.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class EmailResultScreen extends MenuCanvas implements CommandListener {
   public SyncResultPacket result = null;
   public AppController navigator;
   public boolean resultShown = false;
   public Command okCommand = null;

   public EmailResultScreen(AppController navigator, SessionManager session, SyncResultPacket result) {
      this.advanceLoadingFrame();
      this.result = result;
      this.navigator = navigator;
      this.okCommand = new Command("OK", Command.OK, 1);
   }

   public final void onEnter() {
      // Once resultShown is set, later onEnter calls do nothing, so the outcome on screen is
      // neither replaced nor repainted by them.
      if(!this.resultShown) {
         if(this.result.cancelled) {
            this.resultShown = true;
            this.result.text = "Communications error while sending -- please try again in a moment";
            this.setCommandListener(this);
         }

         // A cancelled packet also passes this test, because its text was set just above.
         if(this.result.text != null) {
            this.resultShown = true;
            this.setCommandListener(this);
         } else {
            this.advanceLoadingFrame();
         }

         this.repaint();
      }
   }

   public final void paint(Graphics graphics) {
      super.graphics = graphics;
      super.marginRight = 0;
      super.marginLeft = 0;
      this.beginFrame();
      super.alignment = 0;
      if(this.result.text == null) {
         this.drawLabeledRowAligned("Sending Email...", "", "", true);
         super.marginRight = 2;
         super.marginLeft = 2;
         this.useBoldStyle();
         super.alignment = 0;
         this.drawText("");
         this.drawText("Communicating with server, just a moment.");
         this.drawLoading();
      } else {
         this.drawLabeledRowAligned("Send Email Result", "", "", true);
         super.marginRight = 2;
         super.marginLeft = 2;
         this.useBoldStyle();
         super.alignment = 0;
         this.drawText("");
         this.drawText(this.result.text);
         this.addCommand(this.okCommand);
      }

      this.endFrame();
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.okCommand) {
         this.navigator.handleEvent(AppController.BACK);
      }

   }
}
