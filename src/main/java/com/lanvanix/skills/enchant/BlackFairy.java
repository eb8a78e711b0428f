/*
 * Makes a fishing rod enchanted with Black Fairy bring a bite within a couple of ticks by writing
 * to private FishingHook timers through reflection. init resolves the three Field handles once
 * and, only if all resolve, registers an end-of-tick callback that runs tick for every online
 * player. The static handles and the broken flag are shared by every call, so init must run before
 * any tick can happen.
 */
package com.lanvanix.skills.enchant;

import com.lanvanix.skills.LanvanixSkills;

import java.lang.reflect.Field;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Black Fairy: a fishing rod enchantment that makes fish bite almost at once.
 *
 * While a fishing rod with this enchantment is held in either hand, every
 * server tick the hook's wait timers are clamped to at most two ticks, as
 * long as no fish is nibbling yet.
 *
 * FishingHook's private timeUntilLured/timeUntilHooked/nibble fields are
 * accessed by reflection. If the fields cannot be resolved, the enchantment
 * disables itself instead of crashing the server.
 */
public final class BlackFairy {
    private BlackFairy() {}

    /**
     * Package-private so ZEnchants.level can match it against the rod's enchantments by key.
     */
    static final ResourceKey<Enchantment> BLACK_FAIRY =
            ResourceKey.create(Registries.ENCHANTMENT,
                    Identifier.fromNamespaceAndPath("ziellskills", "black_fairy"));

    /**
     * Filled only by init; the tick listener is registered after all three succeed, so tick never
     * sees them null.
     */
    private static Field timeUntilLured;
    private static Field timeUntilHooked;
    private static Field nibble;
    /**
     * Set by either a failed lookup or a failed reflective access; tick checks it first, so one
     * failure stops all later ticks.
     */
    private static boolean broken = false;

    public static void init() {
        try {
            // A missing name throws NoSuchFieldException; catching Exception also covers runtime
            // failures from setAccessible.
            timeUntilLured = field("timeUntilLured");
            timeUntilHooked = field("timeUntilHooked");
            nibble = field("nibble");
        } catch (Exception e) {
            broken = true;
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: Black Fairy disabled, FishingHook fields not found ({})", e.toString());
            return;
        }
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) tick(p);
        });
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = FishingHook.class.getDeclaredField(name);
        // Needed because the fields are private; without it getInt and setInt would throw
        // IllegalAccessException.
        f.setAccessible(true);
        return f;
    }

    private static void tick(ServerPlayer p) {
        if (broken) return;
        FishingHook hook = p.fishing;
        if (hook == null || !hook.isAlive()) return;
        // The main hand wins; the offhand is checked only when the main hand lacks an enchanted
        // rod.
        ItemStack rod = p.getMainHandItem();
        EquipmentSlot slot = EquipmentSlot.MAINHAND;
        if (!rod.is(Items.FISHING_ROD) || ZEnchants.level(rod, BLACK_FAIRY) <= 0) {
            rod = p.getOffhandItem();
            if (!rod.is(Items.FISHING_ROD) || ZEnchants.level(rod, BLACK_FAIRY) <= 0) return;
            slot = EquipmentSlot.OFFHAND;
        }
        try {
            if (nibble.getInt(hook) > 0) return; // already bitten, leave it to the reel-in
            // Only lowers the timers: 340 becomes 2, while 1 or 0 is left alone. Running every
            // tick keeps them at 2 or less while the rod is held.
            if (timeUntilLured.getInt(hook) > 2) timeUntilLured.setInt(hook, 2);
            if (timeUntilHooked.getInt(hook) > 2) timeUntilHooked.setInt(hook, 2);
        } catch (IllegalAccessException e) {
            broken = true;
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: Black Fairy disabled ({})", e.toString());
        }
    }
}
