/*
 * Shows a highlighted title, a wrapped message and a prompt, and on any key release sends BACK
 * with the stored next screen to the AppController.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends MenuCanvas {
   public AppController navigator = null;
   public String title = null;
   public String message = null;
   public MenuCanvas nextScreen = null;

   public MessageScreen(AppController navigator, String title, String message, MenuCanvas nextScreen) {
      this.navigator = navigator;
      this.title = title;
      this.message = message;
      this.nextScreen = nextScreen;
   }

   public final void onEnter() {
   }

   public final void paint(Graphics graphics) {
      // Zero margins before beginFrame let the title highlight span the full width; the body then
      // uses 2-pixel margins.
      super.marginRight = 0;
      super.marginLeft = 0;
      super.graphics = graphics;
      super.alignment = 0;
      this.beginFrame();
      this.drawTextAligned(this.title, true);
      super.marginRight = 2;
      super.marginLeft = 2;
      this.useBoldStyle();
      this.drawText("");
      this.drawText(this.message);
      this.drawText("");
      this.drawText("Press any key to continue");
      this.endFrame();
   }

   public final void keyReleased(int keyCode) {
      this.navigator.handleEvent(AppController.BACK, this.nextScreen);
   }
}
