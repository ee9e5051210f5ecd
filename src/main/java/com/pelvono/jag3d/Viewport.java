package com.pelvono.jag3d;

import java.awt.Canvas;
import java.io.IOException;
import java.io.InputStream;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

import com.pelvono.jag3d.model.Model3D;

/**
 * Draws the shipped model, turning, into the canvas's GL display and shows each frame. Created
 * once the display exists, as its GL calls need the context.
 */
public final class Viewport {

    /**
     * Does what the fixed pipeline does for position, colour and texture coordinate.
     */
    private static final String VERTEX_SHADER = "void main() {\n"
            + "    gl_Position = ftransform();\n"
            + "    gl_FrontColor = gl_Color;\n"
            + "    gl_TexCoord[0] = gl_MultiTexCoord0;\n"
            + "}\n";

    private final Canvas canvas;

    private final Model3D model;

    // Canvas size that the viewport and projection were last set for.
    private int width = -1;
    private int height = -1;

    private float angle;

    public Viewport(final Canvas canvas) throws IOException {
        this.canvas = canvas;
        try (InputStream in = Viewport.class.getResourceAsStream("/model.dat")) {
            model = new Model3D(in.readAllBytes());
        }

        if (Constants.ENABLE_LIGHTING) {
            // Light 0 by default: white, shining from the viewer along -z.
            GL11.glEnable(GL11.GL_LIGHTING);
            GL11.glEnable(GL11.GL_LIGHT0);
        }
        if (Constants.ENABLE_VERTEX_SHADER) {
            // Fragments still take the fixed pipeline, as only a vertex shader is linked.
            GL20.glUseProgram(createProgram());
        }
    }

    public void render() {
        // Both start at -1, so the first frame always sets the viewport and projection.
        if (canvas.getWidth() != width || canvas.getHeight() != height) {
            width = canvas.getWidth();
            height = canvas.getHeight();
            GL11.glViewport(0, 0, width, height);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            // glFrustum multiplies the current matrix, so without this each resize would stack
            // another projection.
            GL11.glLoadIdentity();
            // About 53 degrees of view vertically, the horizontal following the canvas's aspect.
            final double aspect = width / (double) Math.max(height, 1);
            GL11.glFrustum(-0.5 * aspect, 0.5 * aspect, -0.5, 0.5, 1, 100);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
        }

        // Scaled to a size of 1 and drawn 2.5 ahead of the camera, where the view is 2.5 high.
        // The model is centred on its own origin.
        model.calcDimms(false);
        // Bounds are kept after the first frame. Sizes 4, 10 and 2 give scale 0.1. With no faces
        // all three are 0 and scale is Infinity.
        final float scale = 1 / Math.max(model.width(), Math.max(model.height(), model.depth()));
        // The model's y axis points down: half a turn about x stands it upright, tilted a little
        // towards the viewer so its top shows.
        model.render(0, 0, -2.5f, 200, angle, 0, scale, scale, scale);
        // One degree per frame. The wrap keeps the float small, so adding 1 stays exact.
        angle = (angle + 1) % 360;

        Display.update();
    }

    private static int createProgram() {
        final int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
        GL20.glShaderSource(shader, VERTEX_SHADER);
        GL20.glCompileShader(shader);
        final int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, shader);
        GL20.glLinkProgram(program);
        // A failed compile also fails the link, so this one check covers both.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            throw new IllegalStateException(GL20.glGetProgramInfoLog(program, 4096));
        }
        return program;
    }
}
