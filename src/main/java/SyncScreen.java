import javax.microedition.lcdui.Graphics;

public final class SyncScreen extends MenuCanvas {

    public SyncScreen(AppController app) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        loadLoadingImages();
    }

    public void onEnter() {
        advanceLoadingFrame();
        repaint();
    }

    public void paint(Graphics g) {
        graphics = g;

        beginFrame();
        rowContentInset = 0;
        rowTextInset = 0;
        rowTextAlignment = 0;
        drawTextAligned("Synchronizing Profile", true);
        useBoldStyle();
        drawLoading();
        endFrame();
    }
}
