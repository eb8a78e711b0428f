/*
 * Every 40 server ticks, each online player is checked against vanilla statistics, vanilla
 * advancements, inventory contents, height and the mod's own per-player counters. Each condition
 * that is met grants the matching advancement under ziellskills:evanthe/. Granting goes through
 * award, which does nothing when the advancement is not loaded or is already done. Because of
 * that, every condition is re-tested each cycle without double grants. guild lets other code grant
 * one advancement directly.
 */
package com.lanvanix.skills.quest;

import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.gacha.GachaStore;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Grants the mod's tab of achievements, checked for every online player every 40 ticks. */
public final class Achievements {
    private Achievements() {}

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            // Runs only on ticks whose count modulo 40 is 11, i.e. ticks 11, 51, 91 and so on.
            if (s.getTickCount() % 40 != 11) return;
            for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                // Each player is checked inside its own try, so an error for one player is logged
                // and the others are still checked.
                try { check(s, p); } catch (Exception e) { LanvanixSkills.LOGGER.error("Lanvanix achievements", e); }
            }
        });
    }

    private static void check(MinecraftServer s, ServerPlayer p) {
        // The root entry has no condition and is granted on every check.
        award(s, p, "root");

        // Statistics are lifetime totals, so these conditions stay true once met.
        if (stat(p, Stats.FISH_CAUGHT) > 0) award(s, p, "first_catch");
        if (kills(p, EntityTypes.ZOMBIE) > 0) award(s, p, "monster_slayer");
        if (stat(p, Stats.TRADED_WITH_VILLAGER) > 0) award(s, p, "trader");
        if (stat(p, Stats.ANIMALS_BRED) > 0) award(s, p, "rancher");
        if (vanillaDone(s, p, "husbandry/tame_an_animal")) award(s, p, "tamer");
        if (p.getStats().getValue(Stats.ITEM_USED.get(Items.GOLDEN_APPLE)) > 0
                || p.getStats().getValue(Stats.ITEM_USED.get(Items.ENCHANTED_GOLDEN_APPLE)) > 0)
            award(s, p, "golden_feast");

        // Either holding a diamond right now or having the vanilla diamond advancement counts.
        if (has(p, Items.DIAMOND) || vanillaDone(s, p, "story/mine_diamond")) award(s, p, "diamond");
        // Height is sampled only on check ticks, so the player must be below Y -40 or above Y 250
        // at the moment of one of them.
        if (p.getY() < -40) award(s, p, "deep_dark");
        if (p.getY() > 250) award(s, p, "sky_high");

        if (vanillaDone(s, p, "story/enter_the_nether")) award(s, p, "nether");
        if (has(p, Items.NETHERITE_INGOT) || p.getStats().getValue(Stats.ITEM_CRAFTED.get(Items.NETHERITE_INGOT)) > 0)
            award(s, p, "netherite");
        if (vanillaDone(s, p, "story/enter_the_end")) award(s, p, "end");
        if (kills(p, EntityTypes.WITHER) > 0) award(s, p, "wither");
        if (kills(p, EntityTypes.ENDER_DRAGON) > 0) award(s, p, "dragon");
        if (has(p, Items.BEACON)) award(s, p, "beacon");

        // Counters read here by name from the player's GachaStore data.
        var d = GachaStore.get(p.getUUID());
        // Needs both a used written book and the guidebook counter, which Guidebook sets on first
        // join or on /guide.
        if (p.getStats().getValue(Stats.ITEM_USED.get(Items.WRITTEN_BOOK)) > 0 && d.stat("guidebook") > 0)
            award(s, p, "bookworm");
        if (d.stat("treasure") >= 1) award(s, p, "treasure_seeker");
        // One counter feeds two tiers: a player first checked at 10 treasures receives both
        // treasure_seeker and treasure_hunter in the same pass.
        if (d.stat("treasure") >= 10) award(s, p, "treasure_hunter");
        if (d.stat("treasureNether") >= 1) award(s, p, "hellfire_treasure");
        if (d.stat("treasureEnd") >= 1) award(s, p, "void_treasure");
        if (d.stat("tickets") >= 1) award(s, p, "lucky_ticket");
        if (d.stat("oreCoins") >= 1) award(s, p, "gold_in_rocks");
        if (d.stat("mobCoins") >= 1) award(s, p, "bounty_hunter");
        if (d.stat("rexEarned") >= 1000) award(s, p, "rex_tycoon");
        if (d.stat("ults") >= 1) award(s, p, "unleashed");
        if (d.stat("charged") >= 25) award(s, p, "heavy_hitter");
        // Granted when the cons map exists and any of its values equals 6.
        if (d.cons != null && d.cons.containsValue(6)) award(s, p, "fully_awakened");
    }

    public static void guild(ServerPlayer p) {
        // Does nothing when the player's level has no server.
        if (p.level().getServer() != null) award(p.level().getServer(), p, "guild_member");
    }

    private static void award(MinecraftServer s, ServerPlayer p, String id) {
        // Ids resolve to ziellskills:evanthe/<id>; a missing advancement makes award return early
        // without an error.
        AdvancementHolder h = s.getAdvancements().get(Identifier.fromNamespaceAndPath("ziellskills", "evanthe/" + id));
        if (h == null) return;
        // Skipping done entries keeps the criterion from being awarded again every cycle.
        if (p.getAdvancements().getOrStartProgress(h).isDone()) return;
        p.getAdvancements().award(h, "done");
    }

    private static boolean vanillaDone(MinecraftServer s, ServerPlayer p, String path) {
        AdvancementHolder h = s.getAdvancements().get(Identifier.fromNamespaceAndPath("minecraft", path));
        // An advancement that is not loaded counts as not done.
        return h != null && p.getAdvancements().getOrStartProgress(h).isDone();
    }

    private static int stat(ServerPlayer p, Identifier custom) {
        return p.getStats().getValue(Stats.CUSTOM.get(custom));
    }

    private static int kills(ServerPlayer p, EntityType<?> t) {
        return p.getStats().getValue(Stats.ENTITY_KILLED.get(t));
    }

    private static boolean has(ServerPlayer p, Item item) {
        // Builds a default stack of the item and asks Inventory.contains about it.
        return p.getInventory().contains(new ItemStack(item));
    }
}
