/**
 * Drives one canvas's frames: while stopped is false it renders and flushes the canvas when shown,
 * then waits out the rest of a 25 ms frame or yields if the frame ran long. The timed wait means
 * setting stopped ends the loop after the current frame; an interrupt ends it too.
 */
public final class RepaintThread extends Thread {
    private BaseCanvas canvas;
    public boolean stopped = false;

    public RepaintThread(BaseCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            while(!this.stopped) {
                long startTime = System.currentTimeMillis();
                if (this.canvas.isShown()) {
                    this.canvas.render();
                    this.canvas.flushGraphics();
                }

                // Aim for one frame every 25 ms.
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - startTime) < 25L) {
                    synchronized(this) {
                        this.wait(25L - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (InterruptedException e) {
        }

        this.canvas = null;
    }
}
