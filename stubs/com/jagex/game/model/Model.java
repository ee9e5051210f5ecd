package com.jagex.game.model;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Stand-in for the outside model class, which no package registry serves: only the members that
 * Model3D uses, decoding this plain byte layout (big-endian):
 *
 * <pre>
 * u16 vertex count V, u16 face count F, u16 texture triangle count T,
 * u8 flags (1: alpha, 2: fill attributes, 4: textures)
 * V x (s16 x, s16 y, s16 z)                   y points down
 * F x (u16 a, u16 b, u16 c, u16 colour)        vertex indices, packed HSL colour
 * if flags &amp; 1: F x s8 alpha                  stored inverted: 0 opaque, -1 fully transparent
 * if flags &amp; 2: F x u8 fill attribute         low 2 bits face type, the rest a texture triangle
 * if flags &amp; 4: F x s16 texture id            -1 for none
 * T x (u16 p, u16 m, u16 n)                    vertex indices of the texture triangles
 * </pre>
 */
public class Model {

    /**
     * Packed colour (hue in the top 6 bits, saturation in the next 3, lightness in the low 7) to
     * 0xRRGGBB.
     */
    public static final int[] hsl2rgb = new int[65536];

    static {
        for (int i = 0; i != hsl2rgb.length; i++) {
            final double h = (i >> 10) / 64.0 * 6;
            final double s = ((i >> 7) & 7) / 7.0;
            final double l = (i & 127) / 127.0;
            final double c = (1 - Math.abs(2 * l - 1)) * s;
            final double x = c * (1 - Math.abs(h % 2 - 1));
            final double m = l - c / 2;
            final double[] rgb;
            switch ((int) h) {
                case 0: rgb = new double[] {c, x, 0}; break;
                case 1: rgb = new double[] {x, c, 0}; break;
                case 2: rgb = new double[] {0, c, x}; break;
                case 3: rgb = new double[] {0, x, c}; break;
                case 4: rgb = new double[] {x, 0, c}; break;
                default: rgb = new double[] {c, 0, x}; break;
            }
            hsl2rgb[i] = (int) Math.round((rgb[0] + m) * 255) << 16
                    | (int) Math.round((rgb[1] + m) * 255) << 8
                    | (int) Math.round((rgb[2] + m) * 255);
        }
    }

    public int triangle_count;
    public int[] vertices_x;
    public int[] vertices_y;
    public int[] vertices_z;
    public short[] triangle_viewspace_x;
    public short[] triangle_viewspace_y;
    public short[] triangle_viewspace_z;
    public short[] colors;
    public byte[] alpha;
    public int[] face_fill_attributes;
    public short[] textures;
    public short[] texture_map_x;
    public short[] texture_map_y;
    public short[] texture_map_z;

    public Model(byte[] data) {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            final int vertexCount = in.readUnsignedShort();
            triangle_count = in.readUnsignedShort();
            final int textureTriangleCount = in.readUnsignedShort();
            final int flags = in.readUnsignedByte();

            vertices_x = new int[vertexCount];
            vertices_y = new int[vertexCount];
            vertices_z = new int[vertexCount];
            for (int i = 0; i != vertexCount; i++) {
                vertices_x[i] = in.readShort();
                vertices_y[i] = in.readShort();
                vertices_z[i] = in.readShort();
            }

            triangle_viewspace_x = new short[triangle_count];
            triangle_viewspace_y = new short[triangle_count];
            triangle_viewspace_z = new short[triangle_count];
            colors = new short[triangle_count];
            for (int i = 0; i != triangle_count; i++) {
                triangle_viewspace_x[i] = in.readShort();
                triangle_viewspace_y[i] = in.readShort();
                triangle_viewspace_z[i] = in.readShort();
                colors[i] = in.readShort();
            }

            if ((flags & 1) != 0) {
                alpha = new byte[triangle_count];
                in.readFully(alpha);
            }
            if ((flags & 2) != 0) {
                face_fill_attributes = new int[triangle_count];
                for (int i = 0; i != triangle_count; i++) {
                    face_fill_attributes[i] = in.readUnsignedByte();
                }
            }
            if ((flags & 4) != 0) {
                textures = new short[triangle_count];
                for (int i = 0; i != triangle_count; i++) {
                    textures[i] = in.readShort();
                }
            }

            texture_map_x = new short[textureTriangleCount];
            texture_map_y = new short[textureTriangleCount];
            texture_map_z = new short[textureTriangleCount];
            for (int i = 0; i != textureTriangleCount; i++) {
                texture_map_x[i] = in.readShort();
                texture_map_y[i] = in.readShort();
                texture_map_z[i] = in.readShort();
            }
        } catch (final IOException e) {
            throw new IllegalArgumentException("model data ends early", e);
        }
    }
}
