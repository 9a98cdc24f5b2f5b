import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen {

    public Image logo = null;
    public MenuCanvas owner = null;
    public int logoHeight = -1;
    public int startOffset = -1;

    public SplashScreen(MenuCanvas c) {
        owner = c;
        try {
            if (MenuCanvas.screenWidth >= 176 && MenuCanvas.screenHeight >= 180) {
                logo = Image.createImage("/splash_lg.png");
                logoHeight = 74;
                startOffset = 7;
            } else if (MenuCanvas.screenWidth >= 128 && MenuCanvas.screenHeight >= 140) {
                logo = Image.createImage("/splash_md.png");
                logoHeight = 59;
                startOffset = 4;
            } else {
                logo = Image.createImage("/splash_sm.png");
            }
        } catch (IOException e) {
        }
    }

    public void paintSplash(MenuCanvas c, Graphics g) {
        if (startOffset > 0) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, MenuCanvas.screenWidth, startOffset);
        }
        g.setColor(0xdfdfdf);
        g.fillRect(0, startOffset, MenuCanvas.screenWidth, logoHeight);
        c.drawImage(logo);
    }
}
