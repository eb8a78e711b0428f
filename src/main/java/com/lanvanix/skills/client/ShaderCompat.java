/*
 * Tells the renderers whether a shader pack is drawing. Shader packs come from Iris, an optional
 * mod, so its API is looked up through reflection once, the way LanvanixSkills looks up Polymer;
 * without it (or when its API has moved) active() is always false.
 */
package com.lanvanix.skills.client;

import java.lang.reflect.Method;

/** Optional Iris support: is a shader pack in use right now? */
public final class ShaderCompat {
    private ShaderCompat() {}

    /**
     * Resolved on the first call; inUse stays null when Iris is absent, which makes every later
     * call a plain false.
     */
    private static boolean looked;
    private static Object api;
    private static Method inUse;

    public static boolean active() {
        if (!looked) {
            looked = true;
            try {
                Class<?> c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = c.getMethod("getInstance").invoke(null);
                inUse = c.getMethod("isShaderPackInUse");
            } catch (Throwable ignored) {
                // Iris absent or incompatible — no shaders.
            }
        }
        if (inUse == null) return false;
        try {
            // Asked every call, because the player can switch packs on and off at any time.
            return (boolean) inUse.invoke(api);
        } catch (Throwable t) {
            return false;
        }
    }
}
