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
        marginRight = 0;
        marginLeft = 0;
        alignment = 0;
        drawTextAligned("Synchronizing Profile", true);
        useBoldStyle();
        drawLoading();
        endFrame();
    }
}
