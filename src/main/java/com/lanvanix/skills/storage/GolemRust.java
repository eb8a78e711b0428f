/*
 * Forces an entity's weather state to the enum constant named UNAFFECTED through a setter found by
 * reflection. The first keepShiny call searches the entity's class hierarchy once and caches the
 * method and constant in static fields, which every later call reuses. If the search finds nothing
 * or an invocation fails, the setter stays null and all later calls return immediately.
 */
package com.lanvanix.skills.storage;

import com.lanvanix.skills.LanvanixSkills;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;

/** Keeps golems from rusting by setting their weather state back to UNAFFECTED.
 *  Everything is reflected and resolved lazily so a renamed internal degrades to a no-op
 *  instead of a crash. */
final class GolemRust {
    private GolemRust() {}

    private static Method setter;
    private static Object unaffected;
    private static boolean searched;

    static void keepShiny(Entity golem) {
        // The setter found for the first entity passed here is used for every later entity as
        // well.
        if (!searched) find(golem.getClass());
        if (setter == null) return;
        try {
            setter.invoke(golem, unaffected);
        } catch (ReflectiveOperationException | RuntimeException e) {
            setter = null; // disable rather than throw every call
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: golem anti-rust disabled ({})", e.toString());
        }
    }

    /** Looks for a one-argument setter taking an enum that has an UNAFFECTED constant. */
    private static void find(Class<?> type) {
        // Set before searching, so a search that finds nothing is never repeated.
        searched = true;
        // Walks up from the concrete class, so setters declared on superclasses are found too. The
        // first one-argument set* method whose enum parameter has an UNAFFECTED constant wins.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getParameterCount() != 1 || !m.getName().startsWith("set")) continue;
                Class<?> p = m.getParameterTypes()[0];
                if (!p.isEnum()) continue;
                for (Object constant : p.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals("UNAFFECTED")) {
                        m.setAccessible(true);
                        setter = m;
                        unaffected = constant;
                        LanvanixSkills.LOGGER.info("Lanvanix Skills: golem anti-rust uses {}.{}",
                                c.getSimpleName(), m.getName());
                        return;
                    }
                }
            }
        }
        LanvanixSkills.LOGGER.warn("Lanvanix Skills: golem anti-rust disabled (no weather-state setter found)");
    }
}
