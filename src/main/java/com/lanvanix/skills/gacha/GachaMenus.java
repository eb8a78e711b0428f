/*
 * Builds server-driven chest menus for wish pulls and for wearing skins, using the ServerMenus
 * helpers for opening menus and building buttons. openGacha lays out a six-row panel for the
 * player's chosen banner. A pull click calls Gacha.pull and stores a Spin under the player's UUID.
 * A tick listener registered in the static block then advances every Spin through spinTick until
 * the results are placed, and drops it early if the player is removed or no longer has a chest
 * open. openWardrobe and openTwin fill wear icons together with a slot-to-id action map; a click
 * calls Gacha.wear and then reopens the same screen so the marks refresh.
 */
package com.lanvanix.skills.gacha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvanix.skills.menu.ServerMenus;

import static com.lanvanix.skills.menu.ServerMenus.button;
import static com.lanvanix.skills.menu.ServerMenus.t;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * Gacha wish panel + wardrobe, server-driven chest menus with a delayed
 * multi-step reveal: the 5 roll slots cycle through decoy items while the
 * side panes change color, then the results are revealed at once.
 */
public final class GachaMenus {
    private GachaMenus() {}

    /**
     * One shared generator, used only to pick decoy items during a spin.
     */
    private static final Random RNG = new Random();
    /** Roll slots cycling decoy items while a pull spins. */
    private static final int[] ROLL = {20, 21, 22, 23, 24};
    /** Where x10 pull results appear: two rows of five. */
    private static final int[] RESULT10 = {11, 12, 13, 14, 15, 20, 21, 22, 23, 24};

    /** A reveal animation running on the global tick. */
    private static final class Spin {
        /**
         * Owner of the animation; the tick listener checks it each tick to see if it was removed
         * or has closed the chest.
         */
        ServerPlayer p;
        /**
         * Container captured when the wish panel opened; every frame of the spin is written into
         * it with put.
         */
        ServerMenus.ButtonContainer c;
        /**
         * Result objects returned by Gacha.pull, each carrying at least an int "r" rarity that is
         * read here and in icon.
         */
        JsonArray results;
        /**
         * Tick counter starting at 0; spinTick reads it and then increments it once per server
         * tick, and compares the old value against the stop table.
         */
        int step;
        /**
         * Highest "r" among the results, filled in before the Spin is stored; it starts at 0 and
         * drives the pane colours and the final sounds.
         */
        int best;
    }

    /**
     * At most one running reveal per player; while an entry exists the wish panel ignores every
     * click, so a second pull cannot start mid-spin.
     */
    private static final Map<UUID, Spin> SPINS = new HashMap<>();

    static {
        // Registered once when the class is first loaded, and runs at the end of every server tick
        // for all players' spins.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // An explicit iterator lets finished or abandoned spins be removed while looping
            // without a concurrent-modification failure.
            var it = SPINS.values().iterator();
            while (it.hasNext()) {
                Spin sp = it.next();
                // A player back on their own inventory menu has closed the chest, so the rest of
                // the visuals is skipped; the pull itself already happened at click time.
                if (sp.p.isRemoved() || sp.p.containerMenu == sp.p.inventoryMenu) { it.remove(); continue; }
                if (spinTick(sp)) it.remove();
            }
        });
    }

    // ======================================================================
    // Wish panel
    // ======================================================================

    /** Banner chosen per player. */
    private static final Map<UUID, String> BANNER = new HashMap<>();

    /**
     * Rebuilds the whole 54-slot panel from stored data each time it is called, which is also how
     * the banner switch refreshes.
     */
    public static void openGacha(ServerPlayer p) {
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        // The banner choice lives only in the in-memory map and falls back to "duskfall" until the
        // player switches.
        String banner = BANNER.getOrDefault(p.getUUID(), "duskfall");
        // Any value other than "yoko" gets the Duskfall layout.
        boolean yoko = "yoko".equals(banner);

        // Six rows of nine; slots left null show as empty.
        ItemStack[] items = new ItemStack[54];
        ItemStack frame = glass(Items.STAINED_GLASS_PANE.pick(DyeColor.PURPLE));
        for (int i = 0; i < 54; i++) {
            // Row and column from the slot index, e.g. slot 17 gives row 1, column 8, so it gets
            // the frame, while slot 20 (row 2, column 2) stays inside.
            int r = i / 9, col = i % 9;
            if (r == 0 || r == 5 || col == 0 || col == 8) items[i] = frame;
        }

        // Banner featured card (slot 4) + the banner switch button.
        if (yoko) {
            List<Component> lore = new ArrayList<>();
            String yc = Gacha.yokoColor();
            lore.add(t("★★★★★ Rate-up: " + cap(yc) + " (changes every 3 days)", ChatFormatting.GOLD));
            lore.add(t("50/50 won: ONE " + cap(yc) + " piece, new pieces first", ChatFormatting.GRAY));
            lore.add(t("50/50 lost: a piece of another color", ChatFormatting.GRAY));
            // The guaranteed line names the player's pickYoko if set, otherwise the current
            // rate-up colour.
            if (d.guaranteed)
                lore.add(t("Next ★5 guaranteed: " + cap(d.pickYoko.isEmpty() ? yc : d.pickYoko)
                        + "  (/gacha pick yoko_<color>)", ChatFormatting.GREEN));
            // Counts owned Yoko pieces; the line turns green only when all of them are owned.
            int own = 0, all = Gacha.yokoAll().size();
            for (SkinCatalog.Skin sk : Gacha.yokoAll()) if (d.owned.contains(sk.id())) own++;
            lore.add(t("You own " + own + " / " + all + " pieces", own == all ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            ItemStack banner4 = button(Items.GOLDEN_HELMET, t("✦ Yoko Senko", ChatFormatting.GOLD), lore);
            banner4.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            items[4] = banner4;
        } else {
            List<SkinCatalog.Skin> dusk = Gacha.duskfallAll();
            SkinCatalog.Skin up = Gacha.rateUp();
            int own = 0;
            for (SkinCatalog.Skin sk : dusk) if (d.owned.contains(sk.id())) own++;
            // May be null when the player has no valid pick, in which case the guaranteed line
            // falls back to the rate-up skin's name.
            SkinCatalog.Skin pick = SkinCatalog.get(d.pick);
            // Copied into an ArrayList because List.of is immutable and the guaranteed line may
            // still be appended.
            List<Component> lore = new ArrayList<>(List.of(
                    t("★★★★★ Rate-up: " + up.name() + " (changes every 3 days)", ChatFormatting.GOLD),
                    t("50/50 won: " + up.name(), ChatFormatting.GRAY),
                    t("50/50 lost: another Duskfall color", ChatFormatting.GRAY),
                    t("You own " + own + " / " + dusk.size() + " colors",
                            own == dusk.size() ? ChatFormatting.GREEN : ChatFormatting.GRAY)));
            if (d.guaranteed)
                lore.add(t("Next ★5 guaranteed: " + (pick == null ? up.name() : pick.name())
                        + "  (/gacha pick <color>)", ChatFormatting.GREEN));
            items[4] = skinIcon(up, true, lore);
        }
        // The switch button shows the other banner's icon item and names both banners.
        items[40] = button(yoko ? Items.NETHERITE_SWORD : Items.GOLDEN_HELMET,
                t("⇄ Switch banner", ChatFormatting.AQUA),
                List.of(t("Now: " + Gacha.bannerName(banner), ChatFormatting.GOLD),
                        t("Click for " + Gacha.bannerName(yoko ? "duskfall" : "yoko"), ChatFormatting.GRAY)));

        // Pool cards: the ★4 wings on both banners.
        items[11] = button(Items.ELYTRA, t("★4 Seraphim (angel wings)", ChatFormatting.WHITE),
                List.of(t("White · Cream · Black · Blue · Pink", ChatFormatting.GRAY)));
        // ★5 cards: Duskfall on its own banner, the Kitsune pieces on the Yoko banner.
        if (!yoko)
            items[13] = button(Items.NETHERITE_SWORD, t("★5 Duskfall (scythe)", ChatFormatting.LIGHT_PURPLE),
                    List.of(t("7 colors: Chaos · Void · Frost · Solar · Jade · Sakura · Moon", ChatFormatting.GRAY),
                            t("Sword skin", ChatFormatting.DARK_GRAY)));
        items[15] = button(Items.ELYTRA, t("★4 Ashbringer (evil wings)", ChatFormatting.RED),
                List.of(t("Red · Purple · Gold · Blue · Pink", ChatFormatting.GRAY)));
        // On the Yoko banner the Kitsune cards take slots 12 to 16, so Ashbringer moves from 15 to
        // 10.
        if (yoko) {
            items[12] = button(Items.GOLDEN_HELMET, t("★5 Kitsune Ears", ChatFormatting.GOLD),
                    List.of(t("Helmet skin", ChatFormatting.DARK_GRAY)));
            items[13] = button(Items.GOLDEN_LEGGINGS, t("★5 Kitsune Tails", ChatFormatting.GOLD),
                    List.of(t("Leggings skin", ChatFormatting.DARK_GRAY)));
            items[14] = button(Items.GOLDEN_CHESTPLATE, t("★5 Kitsune Foxfire", ChatFormatting.GOLD),
                    List.of(t("Little floating flames", ChatFormatting.GRAY),
                            t("Chestplate skin", ChatFormatting.DARK_GRAY)));
            items[16] = button(Items.GOLDEN_BOOTS, t("★5 Kitsune Pet", ChatFormatting.GOLD),
                    List.of(t("A little fox that walks with you", ChatFormatting.GRAY),
                            t("Boots skin", ChatFormatting.DARK_GRAY)));
            items[15] = null;
            items[10] = button(Items.ELYTRA, t("★4 Ashbringer (evil wings)", ChatFormatting.RED),
                    List.of(t("Red · Purple · Gold · Blue · Pink", ChatFormatting.GRAY)));
        }

        // Gray panes on the roll row first; slot 22 is then replaced by the centre placeholder.
        for (int s : ROLL) items[s] = glass(Items.STAINED_GLASS_PANE.pick(DyeColor.GRAY));
        items[22] = button(Items.ENDER_EYE, t("?", ChatFormatting.LIGHT_PURPLE),
                List.of(t("Your prize appears here", ChatFormatting.GRAY)));

        // Ticket card; the pull handler rewrites slot 37 right after a pull so the new balance
        // shows during the spin.
        items[37] = button(Items.PAPER, t(d.tickets + " Astral", ChatFormatting.GOLD),
                List.of(t("+1 every 20 skill levels", ChatFormatting.GRAY),
                        t("100 Rex = 1 at the Guild (daily login +25 Rex)", ChatFormatting.GRAY),
                        t("+ Evanthe rank rewards (quest NPC)", ChatFormatting.GRAY),
                        t("+ buy with Rex: 100 Rex = 1 Astral", ChatFormatting.GRAY),
                        t("+ redeem codes: /redeem <code>", ChatFormatting.GRAY),
                        t("Rex: " + d.rex, ChatFormatting.YELLOW)));
        items[38] = button(Items.CLOCK, t("Pity", ChatFormatting.AQUA),
                List.of(t("★5: " + d.pity5 + " / 90 pulls", ChatFormatting.GOLD),
                        t("★4: " + d.pity4 + " / 10 pulls", ChatFormatting.LIGHT_PURPLE),
                        t(d.guaranteed ? "Next ★5 guaranteed (pick it: /gacha pick <color>)"
                                : "50/50 on the next ★5", d.guaranteed ? ChatFormatting.GREEN : ChatFormatting.GRAY)));
        items[39] = button(Items.BOOK, t("Rates", ChatFormatting.WHITE),
                List.of(t("★5 skin 0.6% · soft pity from 74 · sure at 90", ChatFormatting.GOLD),
                        t("★4 wings or item 5.1% · sure every 10", ChatFormatting.LIGHT_PURPLE),
                        t("★3 item: the rest", ChatFormatting.AQUA),
                        t("★5 50/50: rate-up color (new every 3 days) or another color", ChatFormatting.GRAY),
                        t("Lost the 50/50: next ★5 guaranteed, you pick the color", ChatFormatting.GRAY),
                        t("Both banners share pity", ChatFormatting.GRAY),
                        t("Duskfall duplicate: constellation C1-C6", ChatFormatting.LIGHT_PURPLE),
                        t("Other duplicates: ★5 +5 Astral, ★4 +2 Astral", ChatFormatting.GRAY)));
        ItemStack one = button(Items.NETHER_STAR, t("Pull ×1", ChatFormatting.YELLOW),
                List.of(t("1 Astral", ChatFormatting.GRAY)));
        ItemStack ten = button(Items.GOLD_BLOCK, t("Pull ×10", ChatFormatting.GOLD),
                List.of(t("10 Astral · a ★4 for sure", ChatFormatting.GRAY)));
        // Stack size 10 marks the ten-pull button visually.
        ten.setCount(10);
        items[41] = one;
        items[42] = ten;
        items[43] = button(Items.ARMOR_STAND, t("✿ Wardrobe", ChatFormatting.LIGHT_PURPLE),
                List.of(t("Wear your skins", ChatFormatting.GRAY)));

        // One-element array so the click lambda can reach the container returned by the same open
        // call; clicks only arrive after the assignment has finished.
        final ServerMenus.ButtonContainer[] ref = new ServerMenus.ButtonContainer[1];
        ref[0] = ServerMenus.open(p, 6, t("✦ " + Gacha.bannerName(banner) + " Wish · "
                + d.tickets + " Astral", ChatFormatting.DARK_PURPLE), items, slot -> {
            if (SPINS.containsKey(p.getUUID())) return; // animation in progress
            switch (slot) {
                // Toggles the stored banner, then rebuilds the panel so every card matches the new
                // banner.
                case 40 -> { ServerMenus.click(p); BANNER.put(p.getUUID(), yoko ? "duskfall" : "yoko"); openGacha(p); }
                case 41, 42 -> {
                    int n = slot == 41 ? 1 : 10;
                    JsonArray res = Gacha.pull(p, n, banner);
                    // Null is treated as a refused pull for lack of Astral; the panel stays as it
                    // is and no Spin is created.
                    if (res == null) {
                        p.sendSystemMessage(t("✦ Not enough Astral.", ChatFormatting.RED));
                        p.level().playSound(null, p.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.7f, 1f);
                        return;
                    }
                    Gacha.sync(p);
                    Spin sp = new Spin();
                    sp.p = p; sp.c = ref[0]; sp.results = res;
                    // Best rarity across all results, e.g. rarities 3, 4, 3 give best = 4.
                    for (JsonElement e : res) sp.best = Math.max(sp.best, e.getAsJsonObject().get("r").getAsInt());
                    // live ticket counter during the spin
                    ref[0].put(37, button(Items.PAPER,
                            t(GachaStore.get(p.getUUID()).tickets + " Astral", ChatFormatting.GOLD), List.of()));
                    // Storing the Spin starts the animation on the next server tick.
                    SPINS.put(p.getUUID(), sp);
                }
                case 43 -> { ServerMenus.click(p); openWardrobe(p); }
                default -> {}
            }
        });
    }

    /** One animation tick; returns true when the reveal is complete. */
    private static boolean spinTick(Spin sp) {
        // Uses the step before incrementing, so the first call sees 0.
        int s = sp.step++;
        // Ticks that draw a frame; the gaps grow from 2 to 7 so the spin slows down, and the last
        // value, 53, is the reveal frame.
        int[] stops = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 21, 24, 27, 31, 35, 40, 46, 53};
        int idx = -1;
        // Linear search; on ticks that are not in the table idx stays -1 and nothing is drawn.
        for (int i = 0; i < stops.length; i++) if (stops[i] == s) idx = i;
        // Skips the last stop so the reveal frame is not overwritten with decoys.
        if (idx >= 0 && idx < stops.length - 1) {
            for (int slot : ROLL) sp.c.put(slot, decoy());
            // the beam ticks up through the tiers, then settles on the best-looking
            Item glass = idx < 8 ? Items.STAINED_GLASS_PANE.pick(DyeColor.LIGHT_BLUE)
                    : (sp.best >= 4 && idx < 13) ? Items.STAINED_GLASS_PANE.pick(DyeColor.PURPLE)
                    : (sp.best >= 5) ? Items.STAINED_GLASS_PANE.pick(DyeColor.YELLOW)
                    : sp.best == 4 ? Items.STAINED_GLASS_PANE.pick(DyeColor.MAGENTA)
                    : Items.STAINED_GLASS_PANE.pick(DyeColor.LIGHT_BLUE);
            // Slots 19 and 25 flank the five roll slots.
            for (int slot : new int[]{19, 25}) sp.c.put(slot, glass(glass));
            // Pitch rises with each frame: frame 0 plays at 0.8 and frame 16 at 1.92.
            sound(sp.p, SoundEvents.NOTE_BLOCK_HAT.value(), 0.8f + idx * 0.07f);
        }
        // Reached on the 54th call, once step 53 has been read.
        if (s == stops[stops.length - 1]) {
            // Settle: clear the animation chrome, place the actual results.
            for (int slot : ROLL) sp.c.put(slot, ItemStack.EMPTY);
            for (int slot : new int[]{19, 25}) sp.c.put(slot, ItemStack.EMPTY);
            int n = sp.results.size();
            // A single result goes into the centre slot, 22.
            if (n == 1) {
                // Clears slots 11 to 15 too, so an earlier ten-pull's first result row does not
                // stay beside the new prize.
                for (int i = 11; i <= 15; i++) sp.c.put(i, ItemStack.EMPTY);
                sp.c.put(22, icon(sp.results.get(0).getAsJsonObject()));
            } else {
                // Clears the pool cards in slots 11 to 15, because the first result row of a
                // ten-pull reuses those slots.
                for (int i = 11; i <= 15; i++) sp.c.put(i, ItemStack.EMPTY);
                // Bounded by RESULT10, so only the first ten results are drawn.
                for (int i = 0; i < n && i < RESULT10.length; i++)
                    sp.c.put(RESULT10[i], icon(sp.results.get(i).getAsJsonObject()));
            }
            // Final frame colour is chosen by the best rarity alone.
            Item glass = sp.best >= 5 ? Items.STAINED_GLASS_PANE.pick(DyeColor.YELLOW)
                    : sp.best == 4 ? Items.STAINED_GLASS_PANE.pick(DyeColor.MAGENTA)
                    : Items.STAINED_GLASS_PANE.pick(DyeColor.LIGHT_BLUE);
            for (int i = 0; i < 9; i++) {
                // The top row skips slot 4 so the featured card stays, while the whole bottom row
                // is recoloured.
                if (i != 4) sp.c.put(i, glass(glass));
                sp.c.put(45 + i, glass(glass));
            }
            if (sp.best >= 5) {
                sound(sp.p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1f);
                sound(sp.p, SoundEvents.FIREWORK_ROCKET_TWINKLE, 1f);
            } else if (sp.best == 4) {
                sound(sp.p, SoundEvents.AMETHYST_BLOCK_CHIME, 1.2f);
                sound(sp.p, SoundEvents.PLAYER_LEVELUP, 1.4f);
            } else {
                sound(sp.p, SoundEvents.EXPERIENCE_ORB_PICKUP, 1f);
            }
            // Returning true makes the listener drop the Spin, which turns clicks on the panel
            // back on; the results stay visible.
            return true;
        }
        return false;
    }

    /**
     * A random item from the pool, renamed "?" with italics switched off so it looks like a plain
     * label.
     */
    private static ItemStack decoy() {
        Item[] pool = {Items.DIAMOND, Items.IRON_INGOT, Items.EMERALD, Items.ELYTRA,
                Items.GOLD_INGOT, Items.ENDER_PEARL, Items.NETHERITE_SWORD, Items.TOTEM_OF_UNDYING,
                Items.GOLDEN_APPLE, Items.EXPERIENCE_BOTTLE, Items.PAPER};
        ItemStack s = new ItemStack(pool[RNG.nextInt(pool.length)]);
        s.set(DataComponents.CUSTOM_NAME, Component.literal("?").withStyle(st -> st.withItalic(false)));
        return s;
    }

    /**
     * Builds a revealed prize from a result object. Skins read "id", "isNew", "cons", "refund",
     * "consText" and "featured"; other prizes read "item", "name" and "count".
     */
    private static ItemStack icon(JsonObject o) {
        int r = o.get("r").getAsInt();
        // One star per rarity point, e.g. r = 4 gives "★★★★ ".
        String stars = "★".repeat(r) + " ";
        ChatFormatting col = r == 5 ? ChatFormatting.GOLD
                : r == 4 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA;
        String type = o.get("type").getAsString();
        if (type.equals("skin")) {
            SkinCatalog.Skin sk = SkinCatalog.get(o.get("id").getAsString());
            List<Component> lore = new ArrayList<>();
            // A new skin wins over a constellation, and a constellation over the duplicate refund;
            // only the chosen branch reads its field.
            lore.add(t(stars + (o.get("isNew").getAsBoolean() ? "NEW!"
                    : o.has("cons") ? "Constellation C" + o.get("cons").getAsInt() + " unlocked!"
                    : "Duplicate: +" + o.get("refund").getAsInt() + " Astral"), col));
            if (o.has("consText")) lore.add(t(o.get("consText").getAsString(), ChatFormatting.LIGHT_PURPLE));
            // Only rarity 5 reads "featured" to tell a won 50/50 from a lost one.
            if (r >= 5)
                lore.add(t(o.get("featured").getAsBoolean() ? "Rate-up! Won the 50/50"
                        : "Rate off: next ★5 is guaranteed (/gacha pick)", ChatFormatting.GRAY));
            lore.add(t("Wear it in the Wardrobe", ChatFormatting.DARK_GRAY));
            return skinIcon(sk, true, lore);
        }
        // Ticket prizes always show paper; anything else is looked up in the item registry from
        // its "item" id.
        Item item = type.equals("ticket") ? Items.PAPER
                : BuiltInRegistries.ITEM.getValue(Identifier.parse(o.get("item").getAsString()));
        ItemStack s = button(item, t(o.get("name").getAsString(), col), List.of(t(stars, col)));
        // Count is clamped to 1..64, so 0 shows as 1 and 100 as 64.
        s.setCount(Math.max(1, Math.min(64, o.get("count").getAsInt())));
        return s;
    }

    /** Skin as an item of its slot, named in its color. */
    private static ItemStack skinIcon(SkinCatalog.Skin sk, boolean glint, List<Component> lore) {
        // Maps the skin's slot to a display item; ELYTRA and any other unlisted slot fall through
        // to the elytra.
        Item item = switch (sk.slot()) {
            case SWORD -> Items.NETHERITE_SWORD;
            case HEAD -> Items.GOLDEN_HELMET;
            case LEGS -> Items.GOLDEN_LEGGINGS;
            case CHEST -> Items.GOLDEN_CHESTPLATE;
            case FEET -> Items.GOLDEN_BOOTS;
            case BOW -> Items.BOW;
            case AXE -> Items.NETHERITE_AXE;
            case PICKAXE -> Items.NETHERITE_PICKAXE;
            case SPEAR -> Items.NETHERITE_SPEAR;
            case CROSSBOW -> Items.CROSSBOW;
            case TRIDENT -> Items.TRIDENT;
            case MACE -> Items.MACE;
            case SHOVEL -> Items.NETHERITE_SHOVEL;
            case HOE -> Items.NETHERITE_HOE;
            case ROD -> Items.FISHING_ROD;
            case SHIELD -> Items.SHIELD;
            case KNIFE -> Items.IRON_SWORD;
            default -> Items.ELYTRA;
        };
        // Stars and name are coloured with the skin's own colour instead of a formatting code.
        ItemStack s = button(item, Component.literal("★" + sk.stars() + " " + sk.name())
                .withStyle(st -> st.withColor(sk.color())), lore);
        if (glint) s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return s;
    }

    // ======================================================================
    // Wardrobe
    // ======================================================================

    /** Sword skins of the Twinblade ("twin") family. */
    private static java.util.List<SkinCatalog.Skin> twins() {
        // Filters the non-OP sword skins down to family "twin"; openWardrobe calls it twice, once
        // for the owned count and once for the total.
        java.util.List<SkinCatalog.Skin> out = new java.util.ArrayList<>();
        for (SkinCatalog.Skin sk : SkinCatalog.of(SkinCatalog.Slot.SWORD, false))
            if ("twin".equals(sk.family())) out.add(sk);
        return out;
    }

    /**
     * Each row puts a default option first and then that slot's skins. The action map turns a
     * clicked slot into a wear id, where "default:<SLOT>" clears that slot.
     */
    public static void openWardrobe(ServerPlayer p) {
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        ItemStack[] items = new ItemStack[54];
        Map<Integer, String> action = new HashMap<>();
        // The elytra row spans eleven slots, 0–10; the other rows leave slots 18, 19, 27, 28 and
        // 44 free for the OP entries.
        row(items, action, d, SkinCatalog.Slot.ELYTRA, Items.ELYTRA,
                new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        row(items, action, d, SkinCatalog.Slot.HEAD, Items.GOLDEN_HELMET,
                new int[]{11, 12, 13, 14, 15, 16, 17});
        row(items, action, d, SkinCatalog.Slot.LEGS, Items.GOLDEN_LEGGINGS,
                new int[]{20, 21, 22, 23, 24, 25, 26});
        row(items, action, d, SkinCatalog.Slot.CHEST, Items.GOLDEN_CHESTPLATE,
                new int[]{29, 30, 31, 32, 33, 34, 35});
        row(items, action, d, SkinCatalog.Slot.SWORD, Items.NETHERITE_SWORD,
                new int[]{36, 37, 38, 39, 40, 41, 42, 43});
        row(items, action, d, SkinCatalog.Slot.FEET, Items.GOLDEN_BOOTS,
                new int[]{45, 46, 47, 48, 49, 50, 51});
        items[53] = button(Items.NETHER_STAR, t("✦ Starfall Wish", ChatFormatting.GOLD),
                List.of(t("Get more skins", ChatFormatting.GRAY)));

        // Twinblade summon entry (opens the twin sub-screen).
        int own = 0;
        // Counts owned twins for the "x/y unlocked" line.
        for (SkinCatalog.Skin sk : twins()) if (d.owned.contains(sk.id())) own++;
        // Null when no sword skin is worn or the worn id is not in the catalog.
        SkinCatalog.Skin w = SkinCatalog.get(d.worn(SkinCatalog.Slot.SWORD));
        ItemStack tb = button(Items.NETHERITE_SWORD, t("⚔ Twinblade", ChatFormatting.LIGHT_PURPLE),
                List.of(t(own + "/" + twins().size() + " unlocked", ChatFormatting.GRAY),
                        (w != null && "twin".equals(w.family()))
                                ? t("✔ Wearing " + w.name(), ChatFormatting.GREEN)
                                : t("Click to open", ChatFormatting.GRAY)));
        if (w != null && "twin".equals(w.family())) tb.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        items[52] = tb;

        // Cupid Series: creator test-drive — OP-only, shown whenever you're OP.
        if (Gacha.isOp(p)) {
            // These slots lie in the gaps between the rows, so they never overwrite a row's icon.
            cupid(items, action, d, 18, Items.NETHERITE_SWORD, "sword:cupid_chainsaw");
            cupid(items, action, d, 19, Items.MACE, "mace:cupid");
            cupid(items, action, d, 28, Items.DIAMOND_SHOVEL, "shovel:cupid");
            cupid(items, action, d, 27, Items.CROSSBOW, "crossbow:cupid");
            cupid(items, action, d, 44, Items.TRIDENT, "trident:cupid"); // last of its row
        }

        // ownedPublic counts owned skins that are not OP-only;
        // total = SkinCatalog.publicCount().
        int ownedPublic = 0;
        // Ids the catalog no longer knows are skipped, as are OP-only skins, so the title only
        // counts public skins.
        for (String o : d.owned) {
            SkinCatalog.Skin sk = SkinCatalog.get(o);
            if (sk != null && !sk.opOnly()) ownedPublic++;
        }
        ServerMenus.open(p, 6, t("✿ Wardrobe · " + ownedPublic + "/" + SkinCatalog.publicCount(),
                ChatFormatting.DARK_PURPLE), items, slot -> {
            if (slot == 53) { ServerMenus.click(p); openGacha(p); return; }
            if (slot == 52) { ServerMenus.click(p); openTwin(p); return; }
            // Locked skins still have an action entry; Gacha.canWear decides whether the click
            // goes through.
            String id = action.get(slot);
            if (id == null) return;
            // Default entries skip the wear check, since taking a skin off needs no permission.
            SkinCatalog.Skin target = id.startsWith("default:") ? null : SkinCatalog.get(id);
            if (target != null && !Gacha.canWear(p, d, target)) {
                sound(p, SoundEvents.VILLAGER_NO, 1f);
                return;
            }
            Gacha.wear(p, id);
            sound(p, SoundEvents.ARMOR_EQUIP_ELYTRA.value(), 1.2f);
            // Reopening rebuilds the rows from fresh store data so the worn glint moves.
            openWardrobe(p);
        });
    }

    /** Twinblade sub-screen: pick which twin to wear. */
    public static void openTwin(ServerPlayer p) {
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        // Three rows, every slot first filled with black panes.
        ItemStack[] items = new ItemStack[27];
        for (int i = 0; i < 27; i++) items[i] = glass(Items.STAINED_GLASS_PANE.pick(DyeColor.BLACK));

        Map<Integer, String> action = new HashMap<>();
        String worn = d.worn(SkinCatalog.Slot.SWORD);

        // default sword (un-twin)
        items[10] = wearIcon(Items.NETHERITE_SWORD, "Default sword", worn == null, true, 0xFFFFFF);
        action.put(10, "default:" + SkinCatalog.Slot.SWORD.name());

        // the twins across the middle row
        java.util.List<SkinCatalog.Skin> list = twins();
        int[] at = {12, 13, 14, 15, 16};
        // Shows at most five twins; any further ones are not displayed.
        for (int i = 0; i < list.size() && i < at.length; i++) {
            SkinCatalog.Skin sk = list.get(i);
            items[at[i]] = wearIcon(Items.NETHERITE_SWORD, sk.name(), sk.id().equals(worn),
                    d.owned.contains(sk.id()), sk.color());
            action.put(at[i], sk.id());
        }

        items[18] = button(Items.ARROW, t("← Wardrobe", ChatFormatting.GRAY), List.of());
        items[22] = button(Items.BOOK, t("Twinblade", ChatFormatting.LIGHT_PURPLE),
                List.of(t("Black sword + a colored twin in your other hand", ChatFormatting.GRAY),
                        t("Swing, hold left click, right click = ultimate", ChatFormatting.GRAY),
                        t("Cosmetic only · needs the Lanvanix Skills mod to see", ChatFormatting.DARK_GRAY)));

        ServerMenus.open(p, 3, t("⚔ Twinblade", ChatFormatting.DARK_PURPLE), items, slot -> {
            if (slot == 18) { ServerMenus.click(p); openWardrobe(p); return; }
            String id = action.get(slot);
            if (id == null) return;
            SkinCatalog.Skin target = id.startsWith("default:") ? null : SkinCatalog.get(id);
            if (target != null && !Gacha.canWear(p, d, target)) {
                sound(p, SoundEvents.VILLAGER_NO, 1f);
                return;
            }
            Gacha.wear(p, id);
            sound(p, SoundEvents.ARMOR_EQUIP_ELYTRA.value(), 1.2f);
            // Reopening is the only way the screen reflects the new choice, because icons are
            // built once per open.
            openTwin(p); // refresh to highlight the new twin
        });
    }

    /** OP Cupid-Series test-drive slot: toggles the saved wear id. */
    private static void cupid(ItemStack[] items, Map<Integer, String> action,
                              GachaStore.PlayerData d, int slot, Item icon, String id) {
        SkinCatalog.Skin sk = SkinCatalog.get(id);
        // Compares against the skin currently worn in this skin's own slot.
        boolean worn = id.equals(d.worn(sk.slot()));
        ItemStack s = button(icon, Component.literal("♥ " + sk.name())
                        .withStyle(st -> st.withColor(sk.color())),
                List.of(t("Cupid Series · creator test (OP only)", ChatFormatting.LIGHT_PURPLE),
                        worn ? t("✔ Wearing · click for Default", ChatFormatting.GREEN)
                                : t("Click to wear", ChatFormatting.GRAY)));
        if (worn) s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        items[slot] = s;
        // Acts as a toggle: while the skin is worn, the click resets its slot to default;
        // otherwise it wears this id.
        action.put(slot, worn ? "default:" + sk.slot().name() : id);
    }

    /** One slot-row: default option first, then the slot's skins. */
    private static void row(ItemStack[] items, Map<Integer, String> action, GachaStore.PlayerData d,
                            SkinCatalog.Slot type, Item icon, int[] slots) {
        List<SkinCatalog.Skin> list = SkinCatalog.of(type, false);
        // Hide the Twinblade twins: they're summoned via the Twinblade button.
        list.removeIf(sk -> "twin".equals(sk.family()));
        String worn = d.worn(type);
        // Label taken from the slot's tab, e.g. "Default " followed by the lowercased tab name.
        items[slots[0]] = wearIcon(icon, "Default " + type.tab.toLowerCase(), worn == null, true, 0xFFFFFF);
        action.put(slots[0], "default:" + type.name());
        // The first slot holds the default, so a seven-slot row shows at most six skins.
        for (int i = 0; i < list.size() && i + 1 < slots.length; i++) {
            SkinCatalog.Skin sk = list.get(i);
            items[slots[i + 1]] = wearIcon(icon, sk.name(), sk.id().equals(worn),
                    d.owned.contains(sk.id()), sk.color());
            // Duskfall blades show the constellation they hold.
            if (sk.family().equals("scythe") && d.owned.contains(sk.id())
                    && items[slots[i + 1]] != null) {
                // Level shown out of 6; 0 means nothing is unlocked yet.
                int c = Constellation.level(d, sk.id());
                ItemStack it = items[slots[i + 1]];
                List<Component> lore = new ArrayList<>();
                // Keeps the existing lore lines, because setting LORE replaces the whole
                // component.
                ItemLore old = it.get(DataComponents.LORE);
                if (old != null) lore.addAll(old.lines());
                String color = Constellation.colorOf(sk.id());
                lore.add(t("Constellation C" + c + " / 6", ChatFormatting.LIGHT_PURPLE)
                        .withStyle(st -> st.withItalic(false)));
                // At level 0 the line previews the C1 effect; otherwise it describes the current
                // level.
                lore.add(t(c > 0 ? Constellation.describe(color, c)
                                : "Pull it again to unlock C1: " + Constellation.describe(color, 1),
                        ChatFormatting.GRAY).withStyle(st -> st.withItalic(false)));
                if (c > 0)
                    lore.add(t("Active while you hold a sword with this skin", ChatFormatting.DARK_GRAY)
                            .withStyle(st -> st.withItalic(false)));
                it.set(DataComponents.LORE, new ItemLore(lore));
            }
            // Locked skins are mapped too, so clicking them reaches the canWear check.
            action.put(slots[i + 1], sk.id());
        }
    }

    private static ItemStack wearIcon(Item item, String name, boolean worn, boolean owned, int color) {
        // A locked skin hides its item, name and worn state behind a gray "???" pane.
        if (!owned) {
            return button(Items.STAINED_GLASS_PANE.pick(DyeColor.GRAY),
                    t("???", ChatFormatting.DARK_GRAY),
                    List.of(t("Not unlocked yet · Starfall Wish", ChatFormatting.GRAY)));
        }
        ItemStack s = button(item, Component.literal(name).withStyle(st -> st.withColor(color)),
                List.of(worn ? t("✔ Wearing", ChatFormatting.GREEN) : t("Click to wear", ChatFormatting.GRAY)));
        if (worn) s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return s;
    }

    private static ItemStack glass(Item pane) {
        ItemStack s = new ItemStack(pane);
        // A blank-space name keeps filler panes from showing an item name in their tooltip.
        s.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        return s;
    }

    private static void sound(ServerPlayer p, SoundEvent e, float pitch) {
        // With a null player the level plays the sound to everyone nearby, including p, at a fixed
        // volume of 0.7.
        p.level().playSound(null, p.blockPosition(), e, SoundSource.PLAYERS, 0.7f, pitch);
    }

    private static String cap(String s) {
        // Capitalises only the first letter, e.g. "jade" becomes "Jade"; null or empty gives "".
        return s == null || s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
