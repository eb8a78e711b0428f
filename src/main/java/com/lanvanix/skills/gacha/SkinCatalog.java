/*
 * Holds a fixed, ordered registry of cosmetic skins that the static initializer builds once, keyed
 * by ids of the form "prefix:suffix". Small helper methods derive each family's id, value and name
 * from a colour or variant key, then pass the skin to add, which fills ALL. The query methods
 * filter ALL by slot, star tier and the cupid family, and they always walk it in registration
 * order. A skin's star tier comes from its slot alone. The cupid skins stay out of the public
 * lists unless a caller asks for them.
 */
package com.lanvanix.skills.gacha;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The cosmetic skins, their slot (armour slots + elytra + weapons + tools) and star tier. */
public final class SkinCatalog {
    private SkinCatalog() {
    }

    /**
     * Fixed ids that other code can use directly. The static block registers skins under the first
     * six of these constants.
     */
    public static final String ECHO_BOW = "bow:echo_warden";
    public static final String CUPID_XBOW = "crossbow:cupid";
    public static final String CUPID_SAW = "sword:cupid_chainsaw";
    public static final String CUPID_TRIDENT = "trident:cupid";
    public static final String CUPID_MACE = "mace:cupid";
    public static final String CUPID_SHOVEL = "shovel:cupid";
    public static final String OLD_CUPID_SCYTHE = "sword:cupid_scythe";

    /** Skin slots: tab is the short tab name, label the longer display label. */
    public enum Slot {
        /**
         * values() and ordinal() follow the order in which these constants are declared.
         */
        ELYTRA("Elytra", "Elytra skin"),
        SWORD("Sword", "Sword skin"),
        HEAD("Helmet", "Helmet skin"),
        LEGS("Leggings", "Leggings skin"),
        CHEST("Chestplate", "Chestplate skin"),
        FEET("Boots", "Boots skin"),
        BOW("Bow", "Bow skin"),
        AXE("Axe", "Axe skin"),
        PICKAXE("Pickaxe", "Pickaxe skin"),
        SPEAR("Spear", "Spear skin"),
        CROSSBOW("Crossbow", "Crossbow skin"),
        TRIDENT("Trident", "Trident skin"),
        MACE("Mace", "Mace skin"),
        SHOVEL("Shovel", "Shovel skin"),
        HOE("Hoe", "Hoe skin"),
        ROD("Rod", "Fishing rod skin"),
        SHIELD("Shield", "Shield skin"),
        KNIFE("Knife", "Knife skin");

        public final String tab;
        public final String label;

        Slot(String tab, String label) {
            this.tab = tab;
            this.label = label;
        }
    }

    /** @param color the skin's accent RGB. */
    public record Skin(String id, Slot slot, String family, String value, String name, int color) {
        /**
         * Tier depends on the slot alone, so ofStars(4) returns exactly the ten wings skins
         * registered below.
         */
        public int stars() {
            return slot == Slot.ELYTRA ? 4 : 5; // everything but elytra skins is 5-star
        }

        /** Cupid skins are excluded from the public pools. */
        public boolean opOnly() {
            // The constant is on the left of the comparison, so a null family counts as not cupid
            // and throws no exception.
            return "cupid".equals(family);
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so every listing follows the order of the static block.
     * Re-adding an id that already exists would replace the skin but keep it in its first
     * position.
     */
    private static final Map<String, Skin> ALL = new LinkedHashMap<>();

    static {
        // Elytra colours: Seraphim (angel) and Ashbringer (evil).
        angel("white", "White Seraphim", 0xFFFFFF);
        angel("cream", "Cream Seraphim", 0xF3D9C9);
        angel("black", "Black Seraphim", 0xA79FB0);
        angel("blue", "Blue Seraphim", 0xBFD8F0);
        angel("pink", "Pink Seraphim", 0xF2BDD6);
        evil("red", "Red Ashbringer", 0xE0636E);
        evil("purple", "Purple Ashbringer", 0xB98AE0);
        evil("gold", "Gold Ashbringer", 0xF0C75A);
        evil("blue", "Blue Ashbringer", 0x7FA8E0);
        evil("pink", "Pink Ashbringer", 0xF08CC0);
        // Duskfall scythe swords.
        scythe("scythe_chaos", "Chaos Duskfall", 0xE0505E);
        scythe("scythe_void", "Void Duskfall", 0xB98AE0);
        scythe("scythe_frost", "Frost Duskfall", 0x8FD8F5);
        scythe("scythe_solar", "Solar Duskfall", 0xFFC94A);
        scythe("scythe_jade", "Jade Duskfall", 0x5FE39A);
        scythe("scythe_sakura", "Sakura Duskfall", 0xFF9ED2);
        scythe("scythe_moon", "Moon Duskfall", 0xE6ECFF);
        // 6 colours per armour slot: ears, tails, foxfire, pet.
        kitsune("crimson", "Crimson", 0xE86A55);
        kitsune("onyx", "Onyx", 0x2C2834);
        kitsune("snow", "Snow", 0xF3F1F8);
        kitsune("azure", "Azure", 0x72A6EC);
        kitsune("nightshade", "Nightshade", 0x7E4CDC);
        kitsune("sakura", "Sakura", 0xF08CBC);
        add(new Skin(SkinCatalog.ECHO_BOW, Slot.BOW, "echo", "echo_warden", "Echo Warden Bow", 0x7FE3EC));
        // 4 twinblade swords.
        twin("void", "Void Twinblade", 0xB98AF5);
        twin("crimson", "Crimson Twinblade", 0xFF4D63);
        twin("frost", "Frost Twinblade", 0x6FE3F0);
        twin("sakura", "Sakura Twinblade", 0xFF8EC4);
        // Cupid line, not in the public pools.
        add(new Skin(SkinCatalog.CUPID_SAW, Slot.SWORD, "cupid", "cupid_chainsaw", "Cupid Chainsaw", 0xFF8FC8));
        add(new Skin(SkinCatalog.CUPID_XBOW, Slot.CROSSBOW, "cupid", "cupid_crossbow", "Cupid Crossbow", 0xFF8FC8));
        add(new Skin(SkinCatalog.CUPID_TRIDENT, Slot.TRIDENT, "cupid", "cupid_trident", "Cupid Trident", 0xFF8FC8));
        add(new Skin(SkinCatalog.CUPID_MACE, Slot.MACE, "cupid", "cupid_mace", "Cupid Mace", 0xFF8FC8));
        add(new Skin(SkinCatalog.CUPID_SHOVEL, Slot.SHOVEL, "cupid", "cupid_shovel", "Cupid Shovel", 0xFF8FC8));
    }

    /**
     * One colour key fans out to HEAD, LEGS, CHEST and FEET skins that all share value c. For
     * example, "crimson" gives "head:ears_crimson" through "feet:pet_crimson", and the slot keeps
     * byValue lookups apart.
     */
    private static void kitsune(String c, String name, int color) {
        add(new Skin("head:ears_" + c, Slot.HEAD, "ears", c, name + " Kitsune Ears", color));
        add(new Skin("legs:tails_" + c, Slot.LEGS, "tails", c, name + " Kitsune Tails", color));
        add(new Skin("chest:foxfire_" + c, Slot.CHEST, "foxfire", c, name + " Foxfire", color));
        add(new Skin("feet:pet_" + c, Slot.FEET, "pet", c, name + " Kitsune Pet", color));
    }

    /**
     * The value is the bare colour, so angel "blue" is stored with value "blue".
     */
    private static void angel(String c, String name, int color) {
        add(new Skin("wings:" + c, Slot.ELYTRA, "angel", c, name, color));
    }

    private static void evil(String c, String name, int color) {
        // Prefixing "evil_" to both id and value keeps the two blue and pink wings distinct.
        // byValue(ELYTRA, "blue") finds Blue Seraphim, and "evil_blue" finds Blue Ashbringer.
        add(new Skin("wings:evil_" + c, Slot.ELYTRA, "evil", "evil_" + c, name, color));
    }

    private static void twin(String c, String name, int color) {
        // The "dual_" prefix keeps twin values apart from scythe values in the same SWORD slot.
        // For example, "sakura" becomes "sword:dual_sakura" with value "dual_sakura".
        add(new Skin("sword:dual_" + c, Slot.SWORD, "twin", "dual_" + c, name, color));
    }

    private static void scythe(String v, String name, int color) {
        // v already carries its "scythe_" prefix, so it is used unchanged as both the id suffix
        // and the value.
        add(new Skin("sword:" + v, Slot.SWORD, "scythe", v, name, color));
    }

    private static void add(Skin s) {
        // put overwrites any skin already stored under the same id.
        ALL.put(s.id(), s);
    }

    public static Skin get(String id) {
        // Both a null id and an unknown id yield null.
        return id == null ? null : ALL.get(id);
    }

    public static List<Skin> all() {
        // Copies the values into a new list before wrapping it, so callers get a read-only
        // snapshot that later adds cannot change.
        return Collections.unmodifiableList(new ArrayList<>(ALL.values()));
    }

    /** Public pools: the cupid skins are excluded. */
    public static List<Skin> ofStars(int stars) {
        // Returns a fresh mutable list. Any tier other than 4 or 5 gives an empty list. ofStars(5)
        // currently gives 36 skins: 24 kitsune, 7 scythe, 4 twin and the echo bow.
        List<Skin> out = new ArrayList<>();
        for (Skin s : ALL.values()) {
            if (s.stars() == stars && !s.opOnly()) {
                out.add(s);
            }
        }
        return out;
    }

    public static List<Skin> of(Slot slot, boolean op) {
        List<Skin> out = new ArrayList<>();
        for (Skin s : ALL.values()) {
            // When op is true, cupid skins are included. of(SWORD, false) gives 11 skins (7 scythe
            // and 4 twin), and of(SWORD, true) gives 12.
            if (s.slot() == slot && (op || !s.opOnly())) {
                out.add(s);
            }
        }
        return out;
    }

    public static int publicCount() {
        // Counts every non-cupid skin. With the current registrations this is 10 elytra plus 36
        // five-star skins, 46 in all.
        int n = 0;
        for (Skin s : ALL.values()) {
            if (!s.opOnly()) {
                n++;
            }
        }
        return n;
    }

    public static List<Skin> of(Slot slot) {
        // Same result as of(slot, true): no filtering on the cupid family.
        List<Skin> out = new ArrayList<>();
        for (Skin s : ALL.values()) {
            if (s.slot() == slot) {
                out.add(s);
            }
        }
        return out;
    }

    public static Skin byValue(Slot slot, String value) {
        // A null value returns null without scanning. Otherwise the first skin in registration
        // order that matches both slot and value is returned.
        if (value == null) {
            return null;
        }
        for (Skin s : ALL.values()) {
            if (s.slot() == slot && s.value().equals(value)) {
                return s;
            }
        }
        return null;
    }
}
