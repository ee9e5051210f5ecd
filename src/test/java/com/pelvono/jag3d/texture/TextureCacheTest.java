/*
 * Expects textures/0.png to be an 8 by 8 image and textures/1.png to be absent. A second get of id
 * 0 must return the same object, and the absent id gives null.
 */
package com.pelvono.jag3d.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.lwjgl.opengl.Display;
import org.newdawn.slick.opengl.Texture;

/**
 * Needs an X display for its GL context: run under xvfb-run.
 */
public class TextureCacheTest {

    @Test
    public void loadsATextureOnceAndGivesNullForAnIdWithNoImage() throws Exception {
        Display.create();
        try {
            final Texture texture = TextureCache.get(0);
            assertEquals(8, texture.getImageWidth());
            assertEquals(8, texture.getImageHeight());
            assertSame(texture, TextureCache.get(0));
            assertNull(TextureCache.get(1));
        } finally {
            Display.destroy();
        }
    }
}
