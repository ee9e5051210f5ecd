package com.pelvono.jag3d.texture;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.newdawn.slick.opengl.Texture;
import org.newdawn.slick.opengl.TextureLoader;

import com.pelvono.jag3d.Constants;

/**
 * Loads model textures from textures/&lt;id&gt;.png on the classpath, once each. Needs a current GL
 * context.
 */
public final class TextureCache {

    // An id with no image is kept as null, so it is looked for only once.
    private static final Map<Integer, Texture> cache = new HashMap<>();

    private TextureCache() {
    }

    public static Texture get(final int id) {
        // Nothing is loaded or cached while textures are off.
        if (!Constants.ENABLE_MODEL_TEXTURES) {
            return null;
        }
        // This uses containsKey, not a null check, since a cached null means no image.
        if (cache.containsKey(id)) {
            return cache.get(id);
        }

        Texture texture = null;
        try (InputStream in = TextureCache.class.getResourceAsStream("/textures/" + id + ".png")) {
            if (in != null) {
                texture = TextureLoader.getTexture("PNG", in);
            }
        } catch (final IOException e) {
            // Nothing is cached on a read error, so a later call tries again.
            throw new UncheckedIOException(e);
        }
        cache.put(id, texture);
        return texture;
    }
}
