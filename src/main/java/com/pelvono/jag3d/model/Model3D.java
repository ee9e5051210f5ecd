/*
 * Draws a decoded model in immediate-mode OpenGL and measures its bounding box. render resets the
 * modelview matrix, applies a translate, three rotations and a scale, then emits each visible face
 * as its own triangle with a colour from the palette, an alpha and, when a texture is found in the
 * cache, fixed texture coordinates. All vertex positions are divided by four, and the width,
 * height and depth getters divide by the same four so sizes match what is drawn. The box is
 * computed lazily by calcDimms and cached in three fields that resetDimms marks as unknown with
 * -1.
 */
package com.pelvono.jag3d.model;

import com.pelvono.jag3d.texture.TextureCache;
import com.jagex.game.model.Model;

import org.lwjgl.opengl.GL11;
import org.newdawn.slick.opengl.Texture;

public final class Model3D extends Model {

    /**
     * Raw extents in model units; -1 means calcDimms has not run since the last reset.
     */
    private int width;
    private int height;
    private int depth;

    public Model3D(byte[] data) {
        super(data);
        // Marks the box as unknown so the first calcDimms call measures it.
        resetDimms();
    }

    public void render(
            float x,
            float y,
            float z,
            float rx,
            float ry,
            float rz,
            float sx,
            float sy,
            float sz) {
        // OpenGL applies these to vertices in reverse order of the calls: scale first, then
        // rotations about Z, Y and X, then the translation.
        GL11.glLoadIdentity();
        GL11.glTranslatef(x, y, z);
        GL11.glRotatef(rx, 1, 0, 0);
        GL11.glRotatef(ry, 0, 1, 0);
        GL11.glRotatef(rz, 0, 0, 1);
        GL11.glScalef(sx, sy, sz);

        final short[] tri_x = triangle_viewspace_x;
        final short[] tri_y = triangle_viewspace_y;
        final short[] tri_z = triangle_viewspace_z;
        final short[] textures = this.textures;
        final int[] vertices_x = this.vertices_x;
        final int[] vertices_y = this.vertices_y;
        final int[] vertices_z = this.vertices_z;
        final short[] colors = this.colors;

        // Vertex positions are divided by 4 on output; width(), height() and depth() use the same
        // divisor.
        final float model_scale = 4.0f;
        final float texture_scale = 1.0f;

        if (textures != null) {
            GL11.glEnable(GL11.GL_TEXTURE_2D);
        }

        Texture texture = null;

        for (int triangle = 0; triangle != triangle_count; triangle++) {
            // An alpha of -1 marks a face that is not drawn at all; with no alpha array every face
            // is drawn.
            if (alpha == null || alpha[triangle] != -1) {
                // Indices are stored as shorts, so masking turns them into unsigned vertex indices
                // from 0 to 65535.
                final int point_a = tri_x[triangle] & 0xffff;
                final int point_b = tri_y[triangle] & 0xffff;
                final int point_c = tri_z[triangle] & 0xffff;
                // The palette entry is packed as 0xRRGGBB; the byte casts below take each
                // channel's low 8 bits.
                final int color = hsl2rgb[colors[triangle] & 0xffff];
                final int triangle_type;
                if (face_fill_attributes == null) {
                    triangle_type = 0;
                } else {
                    // The low two bits choose the fill type; the remaining bits, read by shifting
                    // right 2, index the texture mapping arrays.
                    triangle_type = face_fill_attributes[triangle] & 3;
                }

                // A texture id of -1 marks a face without its own texture, so no lookup or bind
                // happens for it.
                if (textures != null && textures[triangle] != -1) {
                    final int id = textures[triangle] & 0xffff;

                    // Each textured face binds its own texture.
                    texture = TextureCache.get(id);

                    if (texture != null) {
                        texture.bind();
                    }
                }

                final boolean textured = texture != null;

                GL11.glBegin(GL11.GL_TRIANGLES);
                // Bitwise NOT turns stored alpha into opacity: 0 becomes -1, whose low byte is 255
                // (opaque), and 100 becomes -101, whose low byte is 155.
                GL11.glColor4ub((byte)(color >>> 16), (byte)(color >>> 8), (byte)color, (byte)(alpha == null ? 255 : ~alpha[triangle]));
                switch (triangle_type) {
                    case 0:
                    case 1:
                        if (textured) {
                            // Every face of these types maps to the same corners (0,0), (0,0.25)
                            // and (0.25,0.25) of the bound texture.
                            GL11.glTexCoord2f(0, 0);
                        }
                        GL11.glVertex3f(vertices_x[point_a] / model_scale, vertices_y[point_a] / model_scale, vertices_z[point_a] / model_scale);
                        if (textured) {
                            GL11.glTexCoord2f(0, texture_scale / model_scale);
                        }
                        GL11.glVertex3f(vertices_x[point_b] / model_scale, vertices_y[point_b] / model_scale, vertices_z[point_b] / model_scale);
                        if (textured) {
                            GL11.glTexCoord2f(texture_scale / model_scale, texture_scale / model_scale);
                        }
                        GL11.glVertex3f(vertices_x[point_c] / model_scale, vertices_y[point_c] / model_scale, vertices_z[point_c] / model_scale);
                        break;
                    case 2: // Textured
                    case 3:
                        // Only reached when the attribute array exists, since the type is forced
                        // to 0 when it is null.
                        final int ptr = face_fill_attributes[triangle] >> 2;
                        final int tex_point_a = texture_map_x[ptr];
                        final int tex_point_b = texture_map_y[ptr];
                        final int tex_point_c = texture_map_z[ptr];
                        // These types always send texture coordinates, whether or not a texture is
                        // bound.
                        GL11.glTexCoord2f(0, 0);
                        GL11.glVertex3f(vertices_x[point_a] / model_scale, vertices_y[point_a] / model_scale, vertices_z[point_a] / model_scale);
                        GL11.glTexCoord2f(0, texture_scale / model_scale);
                        GL11.glVertex3f(vertices_x[point_b] / model_scale, vertices_y[point_b] / model_scale, vertices_z[point_b] / model_scale);
                        GL11.glTexCoord2f(texture_scale / model_scale, texture_scale / model_scale);
                        GL11.glVertex3f(vertices_x[point_c] / model_scale, vertices_y[point_c] / model_scale, vertices_z[point_c] / model_scale);
                        break;
                }
                GL11.glEnd();
            }
        }

        // Texturing is switched off again so later drawing is not textured by default.
        if (textures != null) {
            GL11.glDisable(GL11.GL_TEXTURE_2D);
        }
    }

    public void resetDimms() {
        // -1 is the not-computed sentinel tested in calcDimms; read before a recompute, the
        // getters return -0.25.
        depth = -1;
        height = -1;
        width = -1;
    }

    public float width() {
        // Divided by the same 4 that render applies, so the value is in drawn units: a raw width
        // of 40 gives 10.0.
        return width / 4.0f;
    }

    public float height() {
        return height / 4.0f;
    }

    public float depth() {
        return depth / 4.0f;
    }

    public void calcDimms(boolean force) {
        // Without force, a box already measured since the last reset is reused.
        if (!force && width >= 0 && height >= 0 && depth >= 0) {
            return;
        }

        // An empty model has a zero box rather than keeping the sentinel or the start values
        // below.
        if (triangle_count == 0) {
            width = 0;
            height = 0;
            depth = 0;
            return;
        }
        final short[] tri_x = triangle_viewspace_x;
        final short[] tri_y = triangle_viewspace_y;
        final short[] tri_z = triangle_viewspace_z;
        final int[] vertices_x = this.vertices_x;
        final int[] vertices_y = this.vertices_y;
        final int[] vertices_z = this.vertices_z;
        int minX = Integer.MAX_VALUE;
        // Starts at one above Integer.MIN_VALUE so any real coordinate replaces it on the first
        // vertex.
        int maxX = -Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = -Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = -Integer.MAX_VALUE;
        int t;
        // Only vertices used by some face are counted; vertices no face references do not widen
        // the box.
        for (int i = 0; i != triangle_count; i++) {
            t = tri_x[i] & 0xFFFF;
            if (maxX < vertices_x[t]) {
                maxX = vertices_x[t];
            }
            if (minX > vertices_x[t]) {
                minX = vertices_x[t];
            }
            if (maxY < vertices_y[t]) {
                maxY = vertices_y[t];
            }
            if (minY > vertices_y[t]) {
                minY = vertices_y[t];
            }
            if (maxZ < vertices_z[t]) {
                maxZ = vertices_z[t];
            }
            if (minZ > vertices_z[t]) {
                minZ = vertices_z[t];
            }

            t = tri_y[i] & 0xFFFF;
            if (maxX < vertices_x[t]) {
                maxX = vertices_x[t];
            }
            if (minX > vertices_x[t]) {
                minX = vertices_x[t];
            }
            if (maxY < vertices_y[t]) {
                maxY = vertices_y[t];
            }
            if (minY > vertices_y[t]) {
                minY = vertices_y[t];
            }
            if (maxZ < vertices_z[t]) {
                maxZ = vertices_z[t];
            }
            if (minZ > vertices_z[t]) {
                minZ = vertices_z[t];
            }

            t = tri_z[i] & 0xFFFF;
            if (maxX < vertices_x[t]) {
                maxX = vertices_x[t];
            }
            if (minX > vertices_x[t]) {
                minX = vertices_x[t];
            }
            if (maxY < vertices_y[t]) {
                maxY = vertices_y[t];
            }
            if (minY > vertices_y[t]) {
                minY = vertices_y[t];
            }
            if (maxZ < vertices_z[t]) {
                maxZ = vertices_z[t];
            }
            if (minZ > vertices_z[t]) {
                minZ = vertices_z[t];
            }
        }
        // Extents are max minus min: x values -10, 5 and 30 give a width of 40.
        width = maxX - minX;
        height = maxY - minY;
        depth = maxZ - minZ;
    }

}
