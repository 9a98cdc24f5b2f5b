/*
 * Base Canvas for text screens that draw with bitmap fonts at a running cursor (lineX, lineY) and
 * offer a numbered options menu with key and pointer selection. A subclass's paint sets graphics
 * and margins and calls beginFrame, which clears the screen, resets the cursor and picks the
 * default style. It then issues draw calls that each move lineY down, and ends with endFrame.
 * Screen size, the four styles and the loading animation state are static, so every screen shares
 * them. drawOptionsMenu records the menu geometry that drawSelection, the key handlers and the
 * pointer handlers later read.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends Canvas {
   /**
    * Static, shared by every screen, and -1 until the first canvas is built; beginFrame refreshes
    * it when the canvas size changes.
    */
   public static int screenWidth = -1;
   public static int screenHeight = -1;
   public static BitmapFont defaultStyle = null;
   public static BitmapFont titleStyle = null;
   public static BitmapFont dimStyle = null;
   public static BitmapFont boldStyle = null;
   public String[] options = null;
   /**
    * beginFrame copies graphics here and endFrame copies it back, so each frame begins and ends as
    * a pair.
    */
   public Graphics savedGraphics = null;
   public Graphics graphics = null;
   public BitmapFont currentStyle = null;
   /**
    * lineX returns to marginLeft on each new line, and lineY grows by the current style's glyph
    * height per text row.
    */
   public int lineX = -1;
   public int lineY = -1;
   public int marginLeft = 5;
   public int marginRight = 5;
   /**
    * For text, -1 means the left margin, 1 the right margin, and any other value centres it.
    * drawImage centres only on 0 and puts any value other than 0 or -1 at the right.
    */
   public int alignment = -1;
   /**
    * 1 pins text rows to the last screen row, 2 centres images vertically, and 0 uses lineY; lineY
    * still advances in every mode.
    */
   public int verticalMode = 0;
   /**
    * Set by drawOptionsMenu and read by drawSelection, selectAtPoint and the key handlers; all are
    * -1 until a menu is drawn.
    */
   public int optionsTop = -1;
   public int optionsBottom = -1;
   public int optionHeight = -1;
   /**
    * selectAtPoint sets 999 for a touch on the bottom row, and releaseAtPoint turns that into the
    * 0 key.
    */
   public int selectedIndex = -1;
   public int optionCount = -1;
   /**
    * Wrapped output of drawWrappedList, rebuilt only when the item count differs from
    * lastItemCount; maxLabelWidth only ever grows.
    */
   public Vector wrappedLines = null;
   public int maxLabelWidth = -1;
   public int lastItemCount = -1;
   public int lineCount = 1;
   public boolean menuOpen = false;
   public static int loadingDirection = -1;
   public static int loadingFrame = -1;
   public static Image[] loadingImages = null;

   /**
    * Example: on a screen 128 pixels wide scaleSize(2) gives 1; on one 176 wide it gives 2.
    */
   public final int scaleSize(int size) {
      return screenWidth < 176?1:size;
   }

   /**
    * Styles are rebuilt only when the canvas height differs from the recorded screenHeight.
    * Otherwise currentStyle stays null here, so beginFrame's useDefaultStyle has to run before any
    * drawing.
    */
   public MenuCanvas() {
      if(screenHeight != this.getHeight()) {
         screenHeight = this.getHeight();
         screenWidth = this.getWidth();
         defaultStyle = new BitmapFont(this.scaleSize(2), 5000270, 16693813, 16693813, 5000270);
         titleStyle = new BitmapFont(this.scaleSize(2), 5000270, 16693813, 16693813, 5000270);
         dimStyle = new BitmapFont(this.scaleSize(2), 2235935, 16777215, 16777215, 8355711);
         boldStyle = new BitmapFont(this.scaleSize(2), 2235935, 16777215, 16777215, 2235935);
         new BitmapFont(this.scaleSize(1), 7171697, 16777215, 16777215, 7171697);
         this.currentStyle = defaultStyle;
      }

   }

   public void show(Display display) {
      display.setCurrent(this);
   }

   public void paint(Graphics graphics) {
   }

   public final void resetX() {
      this.lineX = this.marginLeft;
   }

   /**
    * Line spacing follows the style in use, so a style change must come before the rows it should
    * space.
    */
   public final void advanceLine() {
      this.lineY += this.currentStyle.glyphHeight;
   }

   public final void newLine() {
      this.resetX();
      this.advanceLine();
   }

   public final void resetCursor() {
      this.lineX = this.marginLeft;
      this.lineY = 0;
   }

   public final void drawLabeledRow(String label, String value, String suffix) {
      this.drawLabeledRowAligned(label, value, suffix, false);
   }

   /**
    * Drops characters from the end of value until margins, label, two separators, value and suffix
    * fit within screenWidth. It then draws label and value from the left margin and the suffix
    * against the right margin. Example: width 176, margins 5, label 40, separator 4, suffix 20:
    * the fixed parts take 78, so value is shortened until its width is under 98.
    */
   public final void drawLabeledRowAligned(String label, String value, String suffix, boolean highlighted) {
      int rowHeight = this.currentStyle.glyphHeight;
      int length = value.length();
      char[] chars = value.toCharArray();
      String separator = " ";
      int labelWidth = this.currentStyle.measureString(label);
      int valueWidth = this.currentStyle.measureChars(chars, 0, length);
      int suffixWidth = this.currentStyle.measureString(suffix);
      int separatorWidth = this.currentStyle.measureString(separator);

      // shorten the value until the whole row fits on the screen
      for(; this.marginLeft + labelWidth + separatorWidth + valueWidth + separatorWidth + suffixWidth + this.marginRight >= screenWidth && length != 0; ) {
         valueWidth = this.currentStyle.measureChars(chars, 0, --length);
      }

      // A new String is made only when something was cut.
      if(length < value.length()) {
         value = new String(chars, 0, length);
      }

      int rowY = this.lineY;
      // Bottom-pinned rows ignore lineY but still advance it through newLine.
      if(this.verticalMode == 1) {
         rowY = screenHeight - rowHeight;
      }

      if(highlighted) {
         this.graphics.setColor(this.currentStyle.altPaperColor);
         this.graphics.fillRect(this.marginLeft, rowY, screenWidth - (this.marginRight + this.marginLeft), rowHeight);
      }

      this.currentStyle.drawStringStyled(this.marginLeft, rowY, this.graphics, label + separator + value, highlighted);
      this.currentStyle.drawStringStyled(screenWidth - (this.marginRight + suffixWidth), rowY, this.graphics, suffix, highlighted);
      this.newLine();
   }

   /**
    * items holds String[] pairs of label and text. Each label sits in a highlighted column as wide
    * as the widest label, and its text wraps beside and below it. The first text line starts at
    * maxLabelWidth and later ones at marginLeft. firstLine is the index into wrappedLines to start
    * drawing from.
    */
   public final void drawWrappedList(Vector items, int firstLine) {
      this.lineX = this.marginLeft;
      if(items.size() != this.lastItemCount) {
         this.lastItemCount = items.size();
         this.wrappedLines = new Vector();

         for(int index = 0; index < items.size(); ++index) {
            String label = ((String[])items.elementAt(index))[0];
            if(this.currentStyle.measureString(label) > this.maxLabelWidth) {
               this.maxLabelWidth = this.currentStyle.measureString(label);
            }
         }

         // each item becomes a label line marked with a leading '*', followed by its wrapped text lines
         for(int index = 0; index < items.size(); ++index) {
            String label = ((String[])items.elementAt(index))[0];
            this.wrappedLines.addElement("*" + label);
            // The text line beside the label is measured from maxLabelWidth, not from marginLeft.
            int startX = this.maxLabelWidth;
            String remaining = " " + ((String[])items.elementAt(index))[1];

            while(remaining.length() > 0) {
               if(startX + this.currentStyle.measureString(remaining) + this.marginRight >= screenWidth) {
                  int length = remaining.length();
                  char[] chars = new char[length];
                  remaining.getChars(0, length, chars, 0);

                  // Steps back to a space whose prefix fits, ending at index 0 if none does.
                  // Example: for " hello world" that is too wide, it goes from index 11 back to
                  // the space at 6. If " hello" fits, the line becomes " hello " and "world"
                  // carries on.
                  do {
                     --length;
                  } while(chars[length] != ' ' && length > 0 || length >= 1 && startX + this.currentStyle.measureChars(chars, 0, length) + this.marginRight >= screenWidth);

                  // With no usable space, the rest goes on one line even though it is too wide.
                  if(length > 1) {
                     String line = new String(chars, 0, length + 1);
                     remaining = new String(chars, length + 1, chars.length - (length + 1));
                     this.wrappedLines.addElement(line);
                  } else {
                     this.wrappedLines.addElement(remaining);
                     remaining = "";
                  }
               } else {
                  this.wrappedLines.addElement(remaining);
                  remaining = "";
               }

               startX = this.marginLeft;
            }
         }

         this.lineCount = this.wrappedLines.size();
         if(this.lineCount < 1) {
            this.lineCount = 1;
         }
      }

      int rowHeight = this.currentStyle.glyphHeight;
      // A start past the end draws nothing and moves lineY up one row per missing line. Example:
      // 10 lines, firstLine 12 and row height 12 move it up 24.
      if(firstLine >= this.wrappedLines.size()) {
         this.lineY -= (firstLine - this.wrappedLines.size()) * rowHeight;
      } else {
         for(int index = firstLine; index < this.wrappedLines.size(); ++index) {
            // Each row starts one pixel below the previous newLine position, and drawing stops at
            // the bottom of the screen.
            ++this.lineY;
            if(this.lineY >= screenHeight) {
               return;
            }

            String line = (String)this.wrappedLines.elementAt(index);
            // A label line draws the label on a highlighted box, moves lineX past the label column
            // and takes the next entry as the text for the same row.
            if(line.charAt(0) == '*') {
               String label = line.substring(1, line.length());
               int color = this.graphics.getColor();
               this.graphics.setColor(this.currentStyle.altPaperColor);
               this.graphics.fillRect(this.lineX, this.lineY, this.maxLabelWidth, rowHeight);
               this.currentStyle.drawStringStyled(this.lineX, this.lineY, this.graphics, label, true);
               this.graphics.setColor(color);
               this.lineX += this.maxLabelWidth;
               ++index;
               line = (String)this.wrappedLines.elementAt(index);
            }

            // Starting on an item's first text line skips it, since that line belongs on its
            // label's row, and takes back the one-pixel step.
            if(index == firstLine && ((String)this.wrappedLines.elementAt(index - 1)).charAt(0) == '*') {
               --this.lineY;
            } else {
               this.currentStyle.drawString(this.lineX, this.lineY, this.graphics, line);
               this.newLine();
            }
         }
      }

   }

   public final void drawText(String text) {
      this.drawTextAligned(text, false);
   }

   /**
    * Text wider than the space between the margins is split after the last space where the prefix
    * fits. The rest is drawn on following rows by a recursive call; without such a space the whole
    * text goes on one row. Example: "Communicating with server, just a moment." on a narrow screen
    * may become "Communicating with " and then "server, just a moment.".
    */
   public final void drawTextAligned(String text, boolean highlighted) {
      String rest = null;
      int width = this.currentStyle.measureString(text);
      int rowHeight = this.currentStyle.glyphHeight;
      if(this.marginLeft + width + this.marginRight >= screenWidth) {
         int length = text.length();
         char[] chars = new char[length];
         text.getChars(0, length, chars, 0);

         // step back to a space where the text fits and split the rest onto following lines
         while(true) {
            --length;
            if(chars[length] != ' ' && length > 0) {
               continue;
            }

            if(length >= 1) {
               width = this.currentStyle.measureChars(chars, 0, length);
               if(this.marginLeft + width + this.marginRight >= screenWidth) {
                  continue;
               }
            }

            // The line keeps its trailing space; a split at index 0 or 1 is not used.
            if(length > 1) {
               text = new String(chars, 0, length + 1);
               rest = new String(chars, length + 1, chars.length - (length + 1));
            }
            break;
         }
      }

      int rowY = this.lineY;
      int rowX;
      if(this.alignment == -1) {
         rowX = this.marginLeft;
      } else if(this.alignment == 1) {
         rowX = screenWidth - (this.marginRight + width);
      } else {
         rowX = screenWidth / 2 - width / 2;
      }

      if(this.verticalMode == 1) {
         rowY = screenHeight - rowHeight;
      }

      // The highlight spans the row between both margins and switches the ink to altInkColor
      // before drawing.
      if(highlighted) {
         this.graphics.setColor(this.currentStyle.altPaperColor);
         this.graphics.fillRect(this.marginLeft, rowY, screenWidth - (this.marginLeft + this.marginRight), rowHeight);
         this.graphics.setColor(this.currentStyle.altInkColor);
      }

      this.currentStyle.drawStringStyled(rowX, rowY, this.graphics, text, highlighted);
      this.newLine();
      if(rest != null) {
         this.drawTextAligned(rest, highlighted);
      }

   }

   public final void useDefaultStyle() {
      this.currentStyle = defaultStyle;
   }

   public final void useTitleStyle() {
      this.currentStyle = titleStyle;
   }

   public final void useDimStyle() {
      this.currentStyle = dimStyle;
   }

   public final void useBoldStyle() {
      this.currentStyle = boldStyle;
   }

   public final BitmapFont getDefaultStyle() {
      return defaultStyle;
   }

   public final BitmapFont getBoldStyle() {
      return boldStyle;
   }

   public final BitmapFont getTitleStyle() {
      return titleStyle;
   }

   /**
    * Anchor 0 means TOP|LEFT in MIDP, so imageX and imageY give the top-left corner. lineY moves
    * down by the image height even when the image is centred.
    */
   public final void drawImage(Image image) {
      int imageX;
      if(this.alignment == 0) {
         imageX = screenWidth / 2 - image.getWidth() / 2;
      } else if(this.alignment == -1) {
         imageX = this.lineX;
      } else {
         imageX = screenWidth - (this.marginRight + image.getWidth());
      }

      int imageY;
      if(this.verticalMode == 2) {
         imageY = screenHeight / 2 - image.getHeight() / 2;
      } else {
         imageY = this.lineY;
      }

      this.graphics.drawImage(image, imageX, imageY, 0);
      this.lineY += image.getHeight();
      this.resetX();
   }

   /**
    * The box is glyphHeight times (options + 4) tall and sits at the bottom of the screen. It
    * holds the title, a blank row, one numbered row per option and two spare rows. Example: 3
    * options and 10-pixel rows give a 70-pixel box. optionsTop is recorded after the two heading
    * rows and optionsBottom after the last option.
    */
   public final void drawOptionsMenu() {
      if(this.options != null) {
         this.useTitleStyle();
         int menuHeight = this.currentStyle.glyphHeight * (this.options.length + 4);
         this.marginRight = 5;
         this.marginLeft = 5;
         this.menuOpen = true;
         this.graphics.setColor(this.currentStyle.altPaperColor);
         this.graphics.fillRect(this.marginLeft / 2, screenHeight - menuHeight, screenWidth - this.marginRight, menuHeight);
         this.lineY = screenHeight - menuHeight;
         this.resetX();
         this.alignment = 0;
         this.drawTextAligned("Options Menu", true);
         this.drawTextAligned("", true);
         this.alignment = -1;
         this.optionsTop = this.lineY;

         for(int index = 0; index < this.options.length; ++index) {
            this.drawLabeledRowAligned(index + 1 + ")", this.options[index], "", true);
         }

         this.optionsBottom = this.lineY;
         this.optionCount = this.options.length;
         this.optionHeight = this.currentStyle.glyphHeight;
      }
   }

   public void layout() {
   }

   /**
    * graphics must be set before this runs, as the subclasses' paint methods do. A size change
    * updates the shared size and calls the layout hook. Then the screen is cleared to white, the
    * cursor reset and the default style selected.
    */
   public final void beginFrame() {
      if(this.getHeight() != screenHeight || this.getWidth() != screenWidth) {
         screenHeight = this.getHeight();
         screenWidth = this.getWidth();
         this.layout();
      }

      this.savedGraphics = this.graphics;
      this.graphics.setColor(255, 255, 255);
      this.graphics.fillRect(0, 0, screenWidth, screenHeight);
      this.resetCursor();
      this.useDefaultStyle();
   }

   public final void endFrame() {
      this.graphics = this.savedGraphics;
   }

   public void onEnter() {
   }

   /**
    * Creates and adds a command only when the caller's reference is null, so callers store the
    * result and repeated calls add it once. clearCommand returns null for the same assign-back
    * pattern.
    */
   public final Command ensureCommand(Command command, String label, int type, int priority) {
      if(command == null) {
         command = new Command(label, type, priority);
         this.addCommand(command);
      }

      return command;
   }

   public final Command clearCommand(Command command) {
      if(command != null) {
         this.removeCommand(command);
      }

      return null;
   }

   /**
    * Resets the animation to frame 1 moving upward. The images load only once, and any that fail
    * to load stay null.
    */
   public final void loadLoadingImages() {
      loadingDirection = 1;
      loadingFrame = 1;
      if(loadingImages == null) {
         loadingImages = new Image[3];

         try {
            loadingImages[0] = Image.createImage("/loading_1.png");
            loadingImages[1] = Image.createImage("/loading_2.png");
            loadingImages[2] = Image.createImage("/loading_3.png");
         } catch (Exception e) {
         }
      }

   }

   // bounces the frame index back and forth between 0 and 2
   public final void advanceLoadingFrame() {
      // Trace: frame 1 with direction 1 gives 2; at 2 the direction flips, giving 1 and then 0; at
      // 0 it flips back. From the initial -1 values, the first call gives frame 0.
      if(loadingFrame > 1 || loadingFrame < 1) {
         loadingDirection *= -1;
      }

      loadingFrame += loadingDirection;
   }

   /**
    * Screens taller than 128 pixels draw the frame image centred vertically and then restore
    * verticalMode. Smaller screens draw a text variant of the frame and need no images.
    */
   public final void drawLoading() {
      if(screenHeight > 128) {
         int previousMode = this.verticalMode;
         this.verticalMode = 2;
         this.drawImage(loadingImages[loadingFrame]);
         this.verticalMode = previousMode;
      } else {
         this.drawText("");
         if(loadingFrame == 1) {
            this.drawText("( loading )");
         } else if(loadingFrame == 0) {
            this.drawText("(loading)");
         } else if(loadingFrame == 2) {
            this.drawText("( (loading) )");
         }
      }

   }

   /**
    * Outlines the selected option row, and is skipped while no option rows are recorded. Example:
    * optionsTop 60, selectedIndex 2 and optionHeight 10 put the box at y 80.
    */
   public final void drawSelection() {
      if(this.optionsTop != this.optionsBottom) {
         int selectionY = this.optionsTop + this.selectedIndex * this.optionHeight;
         int color = this.graphics.getColor();
         this.graphics.setColor(16693813);
         this.graphics.drawRect(0, selectionY, screenWidth - 1, this.optionHeight);
         this.graphics.setColor(color);
      }
   }

   public final boolean isDigitKey(int keyCode) {
      boolean digit = false;
      switch(keyCode) {
      case KEY_NUM0:
      case KEY_NUM1:
      case KEY_NUM2:
      case KEY_NUM3:
      case KEY_NUM4:
      case KEY_NUM5:
      case KEY_NUM6:
      case KEY_NUM7:
      case KEY_NUM8:
      case KEY_NUM9:
         digit = true;
      default:
         return digit;
      }
   }

   /**
    * Digit keys are excluded because devices may map number keys to game actions, and this leaves
    * them free for direct choice. UP stops at index 0 and DOWN at optionCount - 1. Returns true
    * only when the key was used here.
    */
   public final boolean handleNavigationKey(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case UP:
         if(this.isDigitKey(keyCode)) {
            return false;
         }

         if(this.selectedIndex > 0) {
            --this.selectedIndex;
         }

         this.repaint();
         return true;
      case DOWN:
         if(this.isDigitKey(keyCode)) {
            return false;
         }

         ++this.selectedIndex;
         if(this.selectedIndex + 1 > this.optionCount) {
            this.selectedIndex = this.optionCount - 1;
         }

         this.repaint();
         return true;
      default:
         return false;
      }
   }

   /**
    * Maps selections 0 to 8 onto keys 1 to 9, so FIRE can be handled like pressing that option's
    * number; any other index gives -1.
    */
   public final int digitForSelection() {
      switch(this.selectedIndex) {
      case 0:
         return KEY_NUM1;
      case 1:
         return KEY_NUM2;
      case 2:
         return KEY_NUM3;
      case 3:
         return KEY_NUM4;
      case 4:
         return KEY_NUM5;
      case 5:
         return KEY_NUM6;
      case 6:
         return KEY_NUM7;
      case 7:
         return KEY_NUM8;
      case 8:
         return KEY_NUM9;
      default:
         return -1;
      }
   }

   /**
    * Returns -1 unless FIRE came from a non-digit key.
    */
   public final int selectDigitOnFire(int keyCode) {
      return this.getGameAction(keyCode) == FIRE?(this.isDigitKey(keyCode)?-1:this.digitForSelection()):-1;
   }

   /**
    * A touch above the options selects the first one, and one in the bottom title-style row sets
    * 999. Any other touch picks the row under it, clamped to the last row. Example: top 60, bottom
    * 90 and height 10 give 3 rows, so y 95 maps to row 3 and is clamped to 2. Only the last case
    * repaints.
    */
   public final void selectAtPoint(int x, int y) {
      if(y < this.optionsTop) {
         this.selectedIndex = 0;
      } else if(screenHeight - this.getTitleStyle().glyphHeight <= y) {
         // the bottom row is treated as the '0' key on release
         this.selectedIndex = 999;
      } else {
         int rows = (this.optionsBottom - this.optionsTop) / this.optionHeight;
         int row = (y - this.optionsTop) / this.optionHeight;
         if(row > rows - 1) {
            row = rows - 1;
         }

         if(this.selectedIndex != row) {
            this.selectedIndex = row;
            this.repaint();
         }

      }
   }

   /**
    * Turns a release into keyReleased with KEY_NUM0 for the bottom row, or with the FIRE key code
    * otherwise, so subclasses handle touch through their key code.
    */
   public final void releaseAtPoint(int x, int y) {
      this.selectAtPoint(x, y);
      if(this.selectedIndex == 999) {
         this.keyReleased(KEY_NUM0);
      } else {
         this.keyReleased(this.getKeyCode(FIRE));
      }

   }

   public final void pointerPressed(int x, int y) {
      this.selectAtPoint(x, y);
   }

   public final void pointerReleased(int x, int y) {
      this.releaseAtPoint(x, y);
   }

   public final void pointerDragged(int x, int y) {
      this.selectAtPoint(x, y);
   }
}
