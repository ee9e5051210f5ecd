package com.pelvono.jag3d.model;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class Model3DTest {

    @Test
    public void boundsCoverTheVerticesThatFacesUseAndAreKeptUntilStale() throws IOException {
        // The fourth vertex is used by no face.
        final Model3D model = model(new int[][] {{-8, 0, 4}, {8, -20, 4}, {0, 20, 12}, {400, 400, 400}},
                new int[][] {{0, 1, 2}});
        model.calcDimms(false);
        assertEquals(4, model.width(), 0);
        assertEquals(10, model.height(), 0);
        assertEquals(2, model.depth(), 0);

        model.vertices_x[0] = -40;
        model.calcDimms(false);
        assertEquals(4, model.width(), 0);
        model.calcDimms(true);
        assertEquals(12, model.width(), 0);

        model.vertices_x[0] = -8;
        model.resetDimms();
        model.calcDimms(false);
        assertEquals(4, model.width(), 0);
    }

    @Test
    public void aModelWithNoFacesHasNoSize() throws IOException {
        final Model3D model = model(new int[][] {{-8, 0, 4}}, new int[0][]);
        model.calcDimms(false);
        assertEquals(0, model.width(), 0);
        assertEquals(0, model.height(), 0);
        assertEquals(0, model.depth(), 0);
    }

    /**
     * Bytes in the model class's layout, with no alpha, fill attributes, textures or texture
     * triangles.
     */
    private static Model3D model(final int[][] vertices, final int[][] faces) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(vertices.length);
        out.writeShort(faces.length);
        out.writeShort(0);
        out.writeByte(0);
        for (final int[] vertex : vertices) {
            for (final int coordinate : vertex) {
                out.writeShort(coordinate);
            }
        }
        for (final int[] face : faces) {
            for (final int index : face) {
                out.writeShort(index);
            }
            out.writeShort(0);
        }
        return new Model3D(bytes.toByteArray());
    }
}
