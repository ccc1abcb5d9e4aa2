import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A game drawn on the off-screen buffer by one RepaintThread, which runs while the canvas is shown.
 */
public abstract class BaseCanvas extends GameCanvas {
    protected Screen screen;
    protected Graphics graphics;
    protected int width;
    protected int height;
    protected String title;
    protected Score score = new Score();
    private RepaintThread repaintThread;

    public BaseCanvas(Screen screen, boolean suppressKeyEvents, boolean fullScreen) {
        super(suppressKeyEvents);
        this.screen = screen;
        // Full-screen mode renews the buffer, so its graphics and size are taken afterwards.
        this.setFullScreenMode(fullScreen);
        this.graphics = this.getGraphics();
        this.width = this.getWidth();
        this.height = this.getHeight();
    }

    public void startGame() {
    }

    public abstract boolean render();

    protected void showNotify() {
        // An alert over the canvas ends with showNotify but never called hideNotify, so a thread
        // that still runs is kept.
        if (this.repaintThread == null) {
            this.repaintThread = new RepaintThread(this);
            this.repaintThread.start();
        }
    }

    protected void hideNotify() {
        if (this.repaintThread != null) {
            // The thread's loop ends once stopped is set.
            this.repaintThread.stopped = true;
            this.repaintThread = null;
        }
    }
}
