/*
 * Reads per-item string and boolean flags from an item's custom data component and builds texture
 * identifiers in the "ziellskills" namespace. The string constants are the keys those flags are
 * stored under. The colour read by colorOf can be passed to flame, pet or texture to find the
 * matching image.
 */
package com.lanvanix.skills.kitsune;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Custom-data keys and texture lookups for the kitsune cosmetics. */
public final class Kitsune {
    private Kitsune() {}

    public static final String EARS = "lanvanix_ears";
    public static final String TAILS = "lanvanix_tails";
    public static final String FOXFIRE = "lanvanix_foxfire";
    public static final String PET = "lanvanix_pet";
    /** Marks an item as a preview copy. */
    public static final String PREVIEW = "lanvanix_preview";

    /**
     * Returns null for a null or empty stack, a stack without custom data, or a key that is
     * missing or holds an empty string, so callers only need one null check.
     */
    public static String colorOf(ItemStack stack, String key) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        String v = data.copyTag().getStringOr(key, "");
        return v.isEmpty() ? null : v;
    }
    /**
     * The colour is placed into the file name as given, e.g. "red" gives
     * textures/kitsune/foxfire_red.png; the same pattern with other prefixes is used by pet and
     * texture.
     */
    public static Identifier flame(String color) {
        return Identifier.fromNamespaceAndPath("ziellskills", "textures/kitsune/foxfire_" + color + ".png");
    }
    public static Identifier pet(String color) {
        return Identifier.fromNamespaceAndPath("ziellskills", "textures/kitsune/pet_" + color + ".png");
    }
    /**
     * False unless the stack has custom data whose PREVIEW entry is a true boolean; a missing
     * entry defaults to false.
     */
    public static boolean isPreview(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBooleanOr(PREVIEW, false);
    }

    public static Identifier texture(String color) {
        return Identifier.fromNamespaceAndPath("ziellskills", "textures/kitsune/kitsune_" + color + ".png");
    }
}
