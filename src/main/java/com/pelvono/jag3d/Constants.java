package com.pelvono.jag3d;

public class Constants {

    /**
     * Enables 3D model textures.
     */
    public static final boolean ENABLE_MODEL_TEXTURES = true;

    /**
     * Enables lighting.
     */
    public static final boolean ENABLE_LIGHTING = false;

    /**
     * Draws through the vertex shader.
     */
    public static final boolean ENABLE_VERTEX_SHADER = false;

}
