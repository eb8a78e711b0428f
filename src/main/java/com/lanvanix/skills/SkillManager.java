/*
 * Keeps each player's total XP per skill in a persistent attachment and turns it into levels, chat
 * and overlay feedback, attribute modifiers and a client sync packet. All XP changes go through
 * addXp or setLevel. Each copies the stored map, writes it back, then reapplies attributes,
 * updates RankManager and sends the full map with sync. Break speed is handled apart from the
 * other attributes: updateBreakSpeed keys off the held tool and caches the last value per player,
 * and resetCache must be called whenever levels change so the next update applies the new bonus.
 */
package com.lanvanix.skills;

import com.mojang.serialization.Codec;
import com.lanvanix.skills.gacha.Gacha;
import com.lanvanix.skills.rank.RankManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Central rules hub for Lanvanix Skills. Owns:
 *
 *  - the persistent player attachment ({@link #SKILLS}): total XP per skill,
 *  - XP awarding and level-ups (messages, perk unlocks),
 *  - the skill-driven attributes (block break speed, fishing luck, combat
 *    damage, defense health/toughness),
 *  - and the client sync packet.
 */
public final class SkillManager {
    private SkillManager() {}

    /**
     * Maps skill.key() to total XP, not to level; levels are always derived through SkillMath.
     * copyOnDeath keeps the map on respawn. The initializer only runs on explicit creation, so
     * readers must still handle a missing value.
     */
    public static final AttachmentType<Map<String, Integer>> SKILLS = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ziellskills", "skills"),
            builder -> builder
                    .initializer(HashMap::new)
                    .persistent(Codec.unboundedMap(Codec.STRING, Codec.INT))
                    .copyOnDeath()); // XP survives death

    /** Forces this class to initialize (and register the attachment). */
    public static void init() {}

    /**
     * Fixed modifier ids let setModifier find and replace its own earlier modifier instead of
     * stacking a new one each time.
     */
    private static final Identifier MOD_BREAK_SPEED = id("break_speed");
    private static final Identifier MOD_FISHING_LUCK = id("fishing_luck");
    private static final Identifier MOD_COMBAT_DAMAGE = id("combat_damage");
    private static final Identifier MOD_DEFENSE_HEALTH = id("defense_health");
    private static final Identifier MOD_DEFENSE_TOUGHNESS = id("defense_toughness");

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("ziellskills", path);
    }

    // ---- reading ----

    public static Map<String, Integer> getAll(Player player) {
        // Falling back to an immutable empty map means every writer must copy before changing it,
        // as addXp and setLevel do.
        Map<String, Integer> data = player.getAttached(SKILLS); // may be null
        return data == null ? Map.of() : data;
    }

    public static int getXp(Player player, Skill skill) {
        return getAll(player).getOrDefault(skill.key(), 0);
    }

    public static int getLevel(Player player, Skill skill) {
        return SkillMath.levelForXp(getXp(player, skill));
    }

    // ---- awarding ----

    public static void addXp(ServerPlayer player, Skill skill, int amount) {
        if (amount <= 0 || player.isCreative() || player.isSpectator()) return;

        // A fresh copy is stored rather than changed in place, because getAll may return the
        // immutable empty map.
        Map<String, Integer> data = new HashMap<>(getAll(player));
        int oldXp = data.getOrDefault(skill.key(), 0);
        // A maxed skill returns before any write, pop-up or sync.
        if (oldXp >= SkillMath.maxXp()) return; // maxed

        // The gain is clamped at the cap, so the pop-up reports what was really added. For
        // example, oldXp 79240 plus 50 stores 79250 and shows +10.
        int newXp = Math.min(SkillMath.maxXp(), oldXp + amount);

        data.put(skill.key(), newXp);
        player.setAttached(SKILLS, data);

        int oldLevel = SkillMath.levelForXp(oldXp);
        int newLevel = SkillMath.levelForXp(newXp);

        // The pop-up runs before onLevelUp, so the overlay is sent before the level-up chat lines
        // and attribute refresh.
        showXpGain(player, skill, newXp - oldXp, newXp);

        if (newLevel > oldLevel) {
            onLevelUp(player, skill, oldLevel, newLevel);
        }
        // Syncing last sends the client the already-updated map, including after a level-up.
        sync(player);
    }

    // ---- XP pop-up (overlay above the hotbar) ----

    /** Consecutive gains of the same skill within this window add together. */
    private record XpPopup(Skill skill, int total, long lastTick) {}
    /**
     * Entries are keyed by player UUID and live until forgetPopup removes them; only the latest
     * skill per player is kept.
     */
    private static final Map<UUID, XpPopup> POPUPS = new HashMap<>();
    private static final long POPUP_COMBO_TICKS = 40; // 2 s

    private static void showXpGain(ServerPlayer player, Skill skill, int gained, int totalXp) {
        if (gained <= 0) return;

        long now = player.level().getGameTime();
        XpPopup last = POPUPS.get(player.getUUID());
        int shown = gained;
        // Gains combine only when they are for the same skill and no more than 40 ticks after the
        // previous gain. Mining +10 then mining +5 one second later shows +15, while a woodcutting
        // gain in between restarts the count.
        if (last != null && last.skill() == skill && now - last.lastTick() <= POPUP_COMBO_TICKS) {
            shown += last.total(); // combo: stack onto the running total
        }
        POPUPS.put(player.getUUID(), new XpPopup(skill, shown, now));

        int level = SkillMath.levelForXp(totalXp);
        String progress;
        if (level >= SkillMath.MAX_LEVEL) {
            progress = "MAX";
        } else {
            // Progress is measured inside the current level. With 130 total XP the player is level
            // 2 (115 needed), so the overlay reads "Lv 2  15 / 80".
            int into = totalXp - SkillMath.totalXpForLevel(level);
            progress = "Lv " + level + "  " + into + " / " + SkillMath.xpToNext(level);
        }
        player.sendOverlayMessage(Component.literal("+" + shown + " ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(skill.displayName + " XP").withStyle(skill.color))
                .append(Component.literal("   (" + progress + ")").withStyle(ChatFormatting.GRAY)));
    }

    /** Drops the player's running pop-up combo. */
    public static void forgetPopup(ServerPlayer player) {
        POPUPS.remove(player.getUUID());
    }

    /** Sets a skill to an exact level (clamped to 0..100). */
    public static void setLevel(ServerPlayer player, Skill skill, int level) {
        level = Math.max(0, Math.min(SkillMath.MAX_LEVEL, level));
        Map<String, Integer> data = new HashMap<>(getAll(player));
        // Storing the level's starting XP drops any progress toward the next level; level 2 is
        // stored as 115.
        data.put(skill.key(), SkillMath.totalXpForLevel(level));
        player.setAttached(SKILLS, data);
        // The break-speed cache is cleared so the next updateBreakSpeed call writes the bonus for
        // the new level instead of skipping it as unchanged.
        resetCache(player);
        applyAttributes(player);
        sync(player);
        RankManager.update(player, true);
    }

    private static void onLevelUp(ServerPlayer player, Skill skill, int oldLevel, int newLevel) {
        Component msg = Component.literal("✦ ").withStyle(ChatFormatting.YELLOW)
                .append(Component.literal(skill.displayName + " reached level " + newLevel + "!")
                        .withStyle(skill.color))
                .append(Component.literal(" ✦").withStyle(ChatFormatting.YELLOW));
        player.sendSystemMessage(msg);
        player.sendSystemMessage(Component.literal("  Now: " + skill.bonusText(newLevel)).withStyle(ChatFormatting.WHITE));

        // Perk unlocks
        if (skill.perkLevel() > oldLevel && skill.perkLevel() <= newLevel) {
            player.sendSystemMessage(Component.literal("  ★ Perk unlocked! " + skill.perkText())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // A value of -1 can never fall inside the crossed range, because levels are never
        // negative, so other skills get no cooldown message. For example, woodcutting going from
        // 68 to 71 crosses 70.
        int fullPerk = skill == Skill.WOODCUTTING ? 70 : skill == Skill.MINING ? 85 : -1;
        if (fullPerk > oldLevel && fullPerk <= newLevel) {
            player.sendSystemMessage(Component.literal("  ★ "
                    + (skill == Skill.WOODCUTTING ? "Timber" : "Vein Miner")
                    + " has no cooldown anymore!").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (newLevel == SkillMath.MAX_LEVEL) {
            player.sendSystemMessage(Component.literal("  ★ MAX LEVEL! ★").withStyle(ChatFormatting.GOLD));
        }

        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.7f, 1.3f);
        // The health, damage, luck and toughness modifiers are refreshed only on level-up, not on
        // every XP gain, since they depend on level alone.
        applyAttributes(player);
        RankManager.update(player, true);
        Gacha.onLevelUp(player, oldLevel, newLevel);
    }

    // ---- attributes ----

    public static void applyAttributes(ServerPlayer player) {
        // Each modifier is the result of Bonuses.eff for that skill's level, scaled by a fixed
        // factor. Defense drives two modifiers: 0.06 health and 0.01 toughness per unit.
        setModifier(player, Attributes.LUCK, MOD_FISHING_LUCK,
                Bonuses.eff(getLevel(player, Skill.FISHING)) * 0.025, AttributeModifier.Operation.ADD_VALUE);
        setModifier(player, Attributes.ATTACK_DAMAGE, MOD_COMBAT_DAMAGE,
                Bonuses.eff(getLevel(player, Skill.COMBAT)) * 0.03, AttributeModifier.Operation.ADD_VALUE);
        setModifier(player, Attributes.MAX_HEALTH, MOD_DEFENSE_HEALTH,
                Bonuses.eff(getLevel(player, Skill.DEFENSE)) * 0.06, AttributeModifier.Operation.ADD_VALUE);
        setModifier(player, Attributes.ARMOR_TOUGHNESS, MOD_DEFENSE_TOUGHNESS,
                Bonuses.eff(getLevel(player, Skill.DEFENSE)) * 0.01, AttributeModifier.Operation.ADD_VALUE);

        // Lowering max health must pull the current health down with it.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /** Which skill (if any) governs the given held item. */
    public static Skill toolSkill(ItemStack held) {
        // Tags are checked in order, so an item in several tags gets the first matching skill.
        if (held.is(ItemTags.PICKAXES)) return Skill.MINING;
        if (held.is(ItemTags.AXES)) return Skill.WOODCUTTING;
        if (held.is(ItemTags.SHOVELS)) return Skill.DIGGING;
        return null; // swords, hoes, fists, … get no break-speed bonus
    }

    /**
     * Holds the last break-speed bonus written per player UUID; entries are removed only by
     * resetCache.
     */
    private static final Map<UUID, Double> LAST_SPEED = new HashMap<>();

    /** Recomputes the break-speed modifier from the player's current mainhand.
     *  Only re-applies the modifier when the value actually changes. */
    public static void updateBreakSpeed(ServerPlayer player) {
        Skill skill = toolSkill(player.getMainHandItem());
        // A null skill gives a bonus of 0, which makes setModifier remove the modifier entirely.
        double bonus = skill == null ? 0 : Bonuses.breakSpeedBonus(getLevel(player, skill));
        Double last = LAST_SPEED.get(player.getUUID());
        // Compares the cached value to the new one as plain doubles, so switching between tools
        // with equal bonuses writes nothing.
        if (last != null && last == bonus) return;
        LAST_SPEED.put(player.getUUID(), bonus);
        // ADD_MULTIPLIED_BASE scales the base break speed, so a bonus of 0.5 adds half the base
        // value.
        setModifier(player, Attributes.BLOCK_BREAK_SPEED, MOD_BREAK_SPEED,
                bonus, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    public static void resetCache(ServerPlayer player) {
        LAST_SPEED.remove(player.getUUID());
    }

    private static void setModifier(ServerPlayer player, Holder<Attribute> attribute, Identifier id,
                                    double value, AttributeModifier.Operation op) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        // The old modifier is always removed first, so repeated calls replace the value instead of
        // adding a duplicate; a value of 0 leaves no modifier at all.
        instance.removeModifier(id);
        if (value != 0) {
            instance.addPermanentModifier(new AttributeModifier(id, value, op));
        }
    }

    // ---- sync ----

    public static void sync(ServerPlayer player) {
        // Only clients that can receive the payload get it.
        if (ServerPlayNetworking.canSend(player, SkillSyncPayload.TYPE)) {
            // Sends a copy of the map, so the payload does not share the attached map.
            ServerPlayNetworking.send(player, new SkillSyncPayload(new HashMap<>(getAll(player))));
        }
    }
}
