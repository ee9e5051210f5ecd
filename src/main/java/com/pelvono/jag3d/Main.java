/*
 * Opens an AWT window holding a canvas, attaches an LWJGL OpenGL display to that canvas, and runs
 * a render loop on the main thread until the window is hidden. Each pass clears the buffers, asks
 * the viewport to draw, shows a frame rate in the title bar and then sleeps as needed to hold
 * about 60 frames per second. Closing the window only hides it; the loop notices, leaves, and its
 * finally block destroys the display and disposes the frame. The GL context must exist before the
 * viewport is built, so setup, then init, then the viewport constructor run in that order.
 */
package com.pelvono.jag3d;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;

public final class Main implements FocusListener, WindowListener {

    public static Main main;

    public Canvas canvas;

    /**
     * Built only after init has created and made current the GL context.
     */
    private Viewport viewport;

    private Main() {
    }

    public static void main(String[] args) throws Throwable {
        (main = new Main()).canvas = main.setup("JOGL RuneTek Engine", 1024, 768, true);

        final Canvas canvas = main.canvas;
        final Frame frame = (Frame) canvas.getParent();
        if (frame == null) {
            return;
        }

        try {
            // Must precede the viewport constructor, which runs with the GL context this call
            // makes current.
            init(canvas);

            main.viewport = new Viewport(canvas);

            final long[] timerCache = new long[10];

            long timerCur = 0;
            long timerDst = 0;
            long timerLast = 0;
            // Target frame length in nanoseconds, about 60 frames per second.
            long timerRate = 16666666;
            int timerCacheIndex = 0;
            int timerCacheSize = 0;
            // On a single core the loop gives up the CPU for at least a millisecond each frame,
            // even when no pacing sleep follows.
            boolean minSleep = Runtime.getRuntime().availableProcessors() <= 1;

            final long[] clockCache = new long[32];
            int clockIndex = 0;
            int fps = 0;

            // Becomes false once windowClosing hides the frame, which ends the loop and triggers
            // the finally cleanup.
            while (frame.isVisible()) {
                final long clock = System.nanoTime();
                // The slot being overwritten holds the timestamp from 32 frames ago, or zero until
                // the ring has filled once.
                final long lastClock = clockCache[clockIndex];
                clockCache[clockIndex] = clock;
                if (++clockIndex == 32) {
                    clockIndex = 0;
                }

                if (lastClock != 0 && clock > lastClock) {
                    // 32 frames over the elapsed span, scaled to seconds: for example 32 frames in
                    // 533,333,333 ns gives 60.
                    fps = (int) (32000000000L / (clock - lastClock));
                    frame.setTitle(fps + "");
                }

                GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                // Sets the colour for the next frame's clear; the first frame still clears to the
                // black set in init.
                GL11.glClearColor(0.5f, 0.6f, 0.9f, 1.0f);
                main.viewport.render();

                if (minSleep) {
                    try {
                        Thread.sleep(1L);
                    } catch (final Exception e) {
                    }
                }

                // Keeps the last ten end-of-frame timestamps; their average smooths the jitter of
                // a single reading.
                timerCache[timerCacheIndex++] = System.nanoTime();
                if (timerCacheSize < timerCacheIndex) {
                    timerCacheSize = timerCacheIndex;
                }
                if (timerCacheIndex == 10) {
                    timerCacheIndex = 0;
                }

                long time = 0L;

                for (int i = 0; i != timerCacheSize; ) {
                    time += timerCache[i++];
                }
                // The size was raised to at least one just above, so this never divides by zero.
                time /= timerCacheSize;

                if (timerCacheSize == 1) {
                    // On the first frame the delta below becomes zero, so timerCur starts from
                    // zero and not from the absolute nanoTime.
                    timerLast = time;
                }
                timerCur += time - timerLast;
                timerLast = time;

                // The deadline moves one frame length per pass; if work ran late, no sleep happens
                // and the deadline stays behind timerCur.
                timerDst += timerRate;
                if (timerDst > timerCur) {
                    final long sleep = timerDst - timerCur;
                    try {
                        // Splits nanoseconds into milliseconds and a remainder in 0 to 999,999:
                        // 5,300,000 ns sleeps 5 ms plus 300,000 ns.
                        Thread.sleep(sleep / 1000000L, (int) (sleep % 1000000L));
                    } catch (final Exception e) {
                    }

                    timerCur = timerDst;
                    // Shifting the stored samples and timerLast by the sleep keeps the next
                    // averaged delta from counting this sleep a second time, since timerCur
                    // already jumped to the deadline.
                    for (int i = 0; i != timerCacheSize; i++) {
                        timerCache[i] += sleep;
                    }

                    timerLast += sleep;
                }
            }
        } finally {
            dispose(frame);
        }
    }

    @Override
    public void focusGained(final FocusEvent event) {
    }

    @Override
    public void focusLost(final FocusEvent event) {
    }

    @Override
    public void windowIconified(final WindowEvent event) {
    }

    @Override
    public void windowDeiconified(final WindowEvent event) {
    }

    @Override
    public void windowOpened(final WindowEvent event) {
    }

    @Override
    public void windowClosed(final WindowEvent event) {
    }

    @Override
    public void windowClosing(final WindowEvent event) {
        // Hiding the frame ends the render loop, which then disposes the display and the frame on
        // its own thread: the GL display must not be destroyed under the loop's feet.
        event.getWindow().setVisible(false);
    }

    @Override
    public void windowActivated(final WindowEvent event) {
    }

    @Override
    public void windowDeactivated(final WindowEvent event) {
    }

    private static void init(final Canvas canvas) throws Exception {
        Display.setParent(canvas);
        try {
            // Alpha 8, depth 24, stencil 8 and 8 samples; if multisampling is unavailable the
            // retry asks for the same format with no samples.
            Display.create(new PixelFormat(8, 24, 8, 8));
        } catch (final Exception ex) {
            Display.create(new PixelFormat(8, 24, 8, 0));
        }
        Display.makeCurrent();
        // Vsync is off so only the loop's own sleeping paces the frame rate.
        Display.setVSyncEnabled(false);
        Display.setSwapInterval(0);

        GL11.glShadeModel(GL11.GL_SMOOTH);

        GL11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glClearDepth(1.0f);
        GL11.glDepthFunc(GL11.GL_LEQUAL);
        GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);

        GL11.glEnable(GL11.GL_NORMALIZE);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL11.GL_BLEND);

        GL11.glEnable(GL11.GL_POINT_SMOOTH);
        GL11.glEnable(GL11.GL_POLYGON_SMOOTH);

        GL11.glEnable(GL11.GL_LINE_SMOOTH);
        GL11.glEnable(GL11.GL_COLOR_MATERIAL);

        GL11.glEnable(GL11.GL_ALPHA_TEST);
        GL11.glEnable(GL11.GL_CULL_FACE);

        GL11.glColorMaterial(GL11.GL_FRONT, GL11.GL_DIFFUSE);

        GL11.glCullFace(GL11.GL_BACK);
    }

    private Canvas setup(final String title, final int width, final int height, final boolean resizable) throws Exception {
        final Frame frame = new Frame();
        frame.setBackground(Color.black);
        frame.setTitle(title);
        frame.setResizable(resizable);
        frame.addWindowListener(this);
        // The frame is shown first because AWT reports real insets only once the native window
        // exists.
        frame.setVisible(true);
        frame.toFront();

        final Insets insets = frame.getInsets();
        frame.setSize(insets.left + width + insets.right, insets.top + height + insets.bottom);

        if (resizable) {
            // BorderLayout stretches the canvas with the frame; with no layout the canvas keeps
            // the location and size set below.
            frame.setLayout(new BorderLayout());
        } else {
            frame.setLayout(null);
        }

        final Canvas canvas = new Canvas();
        canvas.setBackground(Color.black);
        canvas.setIgnoreRepaint(true);
        frame.add(canvas);

        canvas.setLocation(insets.left, insets.top);
        canvas.setSize(width, height);
        canvas.setVisible(true);
        canvas.addFocusListener(this);
        canvas.requestFocus();

        frame.setLocation(40, 40);

        return canvas;
    }

    private static void dispose(final Window window) {
        try {
            // Errors are swallowed so the window is still torn down when the display failed to
            // create or is already gone.
            Display.destroy();
        } catch (final Throwable e) {
        }

        // Removing the listeners first keeps windowClosing and the other callbacks from firing on
        // a frame being disposed.
        for (final WindowListener listener : window.getWindowListeners()) {
            window.removeWindowListener(listener);
        }

        window.removeAll();
        window.setVisible(false);
        window.dispose();

        System.gc();
    }
}
