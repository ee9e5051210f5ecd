/*
 * Runs the viewer's main loop on its own thread and waits until the window title shows a frame
 * rate. It then screen-captures the canvas to check that the model is centred and unstretched,
 * both before and after a resize. Last, it sends a window-closing event and checks that the loop
 * ends, the frame is released and the loop threw nothing. The face colours come from decoding the
 * same resource the viewer loads.
 */
package com.pelvono.jag3d;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.pelvono.jag3d.model.Model3D;

/**
 * Runs the viewer as the program does (needs an X display: run under xvfb-run).
 */
public class MainTest {

    @Test
    public void drawsTheModelFollowsAResizeAndEndsWhenTheWindowCloses() throws Exception {
        // An exception on the loop thread would not fail the test by itself, so it is kept here
        // and checked at the end.
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        final Thread loop = new Thread(() -> {
            try {
                Main.main(new String[0]);
            } catch (final Throwable e) {
                failure.set(e);
            }
        });
        loop.start();

        // The title turns into the frame rate once 32 frames are drawn.
        final long deadline = System.currentTimeMillis() + 60000;
        // Polls every 100 ms, failing after 60 seconds or as soon as the loop thread dies.
        while (Main.main == null || Main.main.canvas == null
                || !((Frame) Main.main.canvas.getParent()).getTitle().matches("\\d+")) {
            assertTrue("no frame rate in the title", System.currentTimeMillis() < deadline && loop.isAlive());
            Thread.sleep(100);
        }
        final Canvas canvas = Main.main.canvas;
        final Frame frame = (Frame) canvas.getParent();

        final Model3D model;
        try (InputStream in = Main.class.getResourceAsStream("/model.dat")) {
            model = new Model3D(in.readAllBytes());
        }
        assertModelCentredAndUnstretched(canvas, model);

        // 400 wider and 300 lower reverses the canvas's aspect, so a projection kept from the old
        // size would show the model stretched. The second of sleep lets frames be drawn at the new
        // size.
        frame.setSize(frame.getWidth() + 400, frame.getHeight() - 300);
        Thread.sleep(1000);
        assertModelCentredAndUnstretched(canvas, model);

        // As the window's close button does.
        frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        // Bounded, so a loop that never ends fails the test instead of hanging it.
        loop.join(10000);
        assertFalse("the loop still runs", loop.isAlive());
        assertFalse("the frame is not released", frame.isDisplayable());
        assertNull(failure.get());
    }

    /**
     * The canvas shows the model's face colours, their box in the middle and about as wide as
     * high (the cube turns, so its width varies).
     */
    private static void assertModelCentredAndUnstretched(final Canvas canvas, final Model3D model) throws Exception {
        final BufferedImage shot = new Robot().createScreenCapture(
                new Rectangle(canvas.getLocationOnScreen(), canvas.getSize()));
        // Bounding box of every pixel near a face colour; maxX stays -1 if none is found.
        int minX = Integer.MAX_VALUE, maxX = -1, minY = Integer.MAX_VALUE, maxY = -1;
        for (int y = 0; y != shot.getHeight(); y++) {
            for (int x = 0; x != shot.getWidth(); x++) {
                if (isFaceColour(shot.getRGB(x, y), model)) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        assertTrue("no model colours on the canvas", maxX >= 0);
        final int width = maxX - minX, height = maxY - minY;
        // Integer halves: minX 100 and maxX 301 give a centre of 200, which on a 400 wide shot is
        // within the allowed 40.
        assertTrue("model off centre", Math.abs((minX + maxX) / 2 - shot.getWidth() / 2) < shot.getWidth() / 10);
        assertTrue("model off centre", Math.abs((minY + maxY) / 2 - shot.getHeight() / 2) < shot.getHeight() / 5);
        assertTrue("model stretched: " + width + "x" + height, width > height * 0.7 && width < height * 1.6);
    }

    private static boolean isFaceColour(final int rgb, final Model3D model) {
        for (final short colour : model.colors) {
            // The mask reads the short as unsigned, so a stored -1 indexes entry 65535.
            final int face = Model3D.hsl2rgb[colour & 0xffff];
            // Each channel may differ from the face colour by at most 2.
            if (Math.abs((rgb >> 16 & 255) - (face >> 16 & 255)) < 3
                    && Math.abs((rgb >> 8 & 255) - (face >> 8 & 255)) < 3
                    && Math.abs((rgb & 255) - (face & 255)) < 3) {
                return true;
            }
        }
        return false;
    }
}
