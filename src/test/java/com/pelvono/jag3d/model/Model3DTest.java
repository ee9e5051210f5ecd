/*
 * Checks the model's bounds and its drawing, using models that the helper at the end writes as
 * bytes in the model layout. The bounds tests show that only vertices used by faces count, that
 * bounds are kept until a forced recomputation or a reset, and that a model with no faces measures
 * zero. The drawing test renders two faces into a 64 by 64 window and reads back one pixel from
 * each.
 */
package com.pelvono.jag3d.model;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

public class Model3DTest {

    @Test
    public void boundsCoverTheVerticesThatFacesUseAndAreKeptUntilStale() throws IOException {
        // The fourth vertex is used by no face.
        final Model3D model = model(new int[][] {{-8, 0, 4}, {8, -20, 4}, {0, 20, 12}, {400, 400, 400}},
                new int[][] {{0, 1, 2, 0}}, null, null, new int[0][]);
        // The used vertices span 16 in x (-8 to 8), 40 in y and 8 in z, and each expected size is
        // a quarter of its span. The unused vertex at 400 would widen them all.
        model.calcDimms(false);
        assertEquals(4, model.width(), 0);
        assertEquals(10, model.height(), 0);
        assertEquals(2, model.depth(), 0);

        model.vertices_x[0] = -40;
        // x now spans 48, but an unforced call keeps the width of 4; only the forced call gives
        // 12.
        model.calcDimms(false);
        assertEquals(4, model.width(), 0);
        model.calcDimms(true);
        assertEquals(12, model.width(), 0);

        model.vertices_x[0] = -8;
        // After a reset, an unforced call computes afresh.
        model.resetDimms();
        model.calcDimms(false);
        assertEquals(4, model.width(), 0);
    }

    @Test
    public void aModelWithNoFacesHasNoSize() throws IOException {
        final Model3D model = model(new int[][] {{-8, 0, 4}}, new int[0][], null, null, new int[0][]);
        model.calcDimms(false);
        assertEquals(0, model.width(), 0);
        assertEquals(0, model.height(), 0);
        assertEquals(0, model.depth(), 0);
    }

    /**
     * Needs an X display for its GL context: run under xvfb-run.
     */
    @Test
    public void drawsEachFaceAtItsOwnVerticesWithItsOwnTexture() throws Exception {
        Display.setDisplayMode(new DisplayMode(64, 64));
        Display.create();
        try {
            // With identity matrices, x and y from -4 to 4 span the window. Both faces are white.
            // The left face is of type 2, its texture triangle on the right, and uses texture 0
            // (white). The right face uses texture 2 (green).
            final Model3D model = model(
                    new int[][] {{-4, -4, 0}, {-1, -4, 0}, {-4, 4, 0}, {1, -4, 0}, {4, -4, 0}, {4, 4, 0}},
                    new int[][] {{0, 1, 2, 127}, {3, 4, 5, 127}}, new int[] {2, 0}, new int[] {0, 2},
                    new int[][] {{3, 4, 5}});
            GL11.glClearColor(0, 0, 1, 1);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            // Colour 127 is saturation 0 and lightness 127, which the colour table turns into
            // 0xffffff. Fill attribute 2 is face type 2 with texture triangle 2 >> 2 = 0, that is
            // vertices 3, 4 and 5.
            model.render(0, 0, 0, 0, 0, 0, 1, 1, 1);
            assertEquals("ffffff", pixel(8, 16));
            // "ff00" is 0x00ff00, as toHexString drops leading zeros.
            assertEquals("ff00", pixel(56, 16));
        } finally {
            Display.destroy();
        }
    }

    private static String pixel(final int x, final int y) {
        final ByteBuffer rgb = BufferUtils.createByteBuffer(3);
        // glReadPixels counts rows up from the bottom of the window.
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, rgb);
        return Integer.toHexString((rgb.get(0) & 0xff) << 16 | (rgb.get(1) & 0xff) << 8 | rgb.get(2) & 0xff);
    }

    /**
     * Bytes in the model class's layout. Faces are {a, b, c, colour}; fill attributes and textures
     * may be null.
     */
    private static Model3D model(final int[][] vertices, final int[][] faces, final int[] fill,
            final int[] textures, final int[][] textureTriangles) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(vertices.length);
        out.writeShort(faces.length);
        out.writeShort(textureTriangles.length);
        // The alpha bit is never set, so no alpha bytes are written.
        out.writeByte((fill == null ? 0 : 2) | (textures == null ? 0 : 4));
        for (final int[] vertex : vertices) {
            for (final int coordinate : vertex) {
                out.writeShort(coordinate);
            }
        }
        for (final int[] face : faces) {
            for (final int value : face) {
                out.writeShort(value);
            }
        }
        // Sections follow the layout's order, and each optional array needs one entry per face,
        // since the decoder reads that many.
        for (int i = 0; fill != null && i != fill.length; i++) {
            out.writeByte(fill[i]);
        }
        for (int i = 0; textures != null && i != textures.length; i++) {
            out.writeShort(textures[i]);
        }
        for (final int[] triangle : textureTriangles) {
            for (final int index : triangle) {
                out.writeShort(index);
            }
        }
        return new Model3D(bytes.toByteArray());
    }
}
