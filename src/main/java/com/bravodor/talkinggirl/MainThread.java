/*
 * A background thread that repeats lock, draw, post and sleep until it sees running false or is
 * interrupted. The owner must call setRunning(true) before start(): the flag starts false and is
 * checked before the first frame, so the loop would otherwise end at once.
 */
package com.bravodor.talkinggirl;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * The game loop. While running it has the panel paint one frame onto the surface about 30 times a
 * second; GamePanel.draw measures the elapsed time itself.
 */
public class MainThread extends Thread {

    private final SurfaceHolder surfaceHolder;
    private final GamePanel gamePanel;
    /**
     * Volatile so that a false written from another thread is seen at the next check of the loop;
     * a frame already being drawn still finishes first.
     */
    private volatile boolean running;

    public MainThread(SurfaceHolder surfaceHolder, GamePanel gamePanel) {
        this.surfaceHolder = surfaceHolder;
        this.gamePanel = gamePanel;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        while (running) {
            // lockCanvas gives null while the surface is going away; that frame is skipped.
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                // Touches change the panel on the UI thread; holding its lock keeps a frame from
                // seeing half a change, such as the friend flag before the reset animation row.
                try {
                    synchronized (gamePanel) {
                        gamePanel.draw(canvas);
                    }
                } finally {
                    // Posting in finally hands the canvas back even when draw throws, so the
                    // surface is never left locked.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread at once, whatever running holds.
                return;
            }
        }
    }
}
