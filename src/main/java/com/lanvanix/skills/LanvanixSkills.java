/*
 * Wires the mod's subsystems together at startup and turns player activity into skill XP. Block
 * breaks, kills, damage taken and finished meals each pick a skill and an XP amount and pass them
 * to SkillManager.addXp. Level-based extras are layered on top: double drops, tree felling, vein
 * mining and extra food. Per-player eating state is kept in a static map, written every server
 * tick and cleared when a player leaves. A /skills command opens the menu and lets game masters
 * set levels, and Polymer assets are registered only when that library is present.
 */
package com.lanvanix.skills;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.lanvanix.skills.avatar.Avatars;
import com.lanvanix.skills.bag.BagManager;
import com.lanvanix.skills.blueprint.Blueprints;
import com.lanvanix.skills.bot.AfkBot;
import com.lanvanix.skills.cupid.CupidBoom;
import com.lanvanix.skills.enchant.BlackFairy;
import com.lanvanix.skills.enchant.ZEnchants;
import com.lanvanix.skills.gacha.ArmorHide;
import com.lanvanix.skills.gacha.Gacha;
import com.lanvanix.skills.homes.HomeManager;
import com.lanvanix.skills.menu.ServerMenus;
import com.lanvanix.skills.menu.WalkCompass;
import com.lanvanix.skills.music.CdStudio;
import com.lanvanix.skills.optools.ColumnDig;
import com.lanvanix.skills.party.PartyGames;
import com.lanvanix.skills.quest.Quests;
import com.lanvanix.skills.rank.NameIcons;
import com.lanvanix.skills.rank.RankManager;
import com.lanvanix.skills.skins.Skins;
import com.lanvanix.skills.social.Friends;
import com.lanvanix.skills.social.Gender;
import com.lanvanix.skills.social.Seats;
import com.lanvanix.skills.social.Social;
import com.lanvanix.skills.storage.GolemSorter;
import com.lanvanix.skills.villager.VillagerBook;
import com.lanvanix.skills.villager.VillagerControl;
import com.lanvanix.skills.wings.Wings;
import com.lanvanix.skills.workstation.Workstations;
import com.lanvanix.skills.world.EchoShot;
import com.lanvanix.skills.world.GhastSpeed;
import com.lanvanix.skills.world.MapShare;
import com.lanvanix.skills.world.Regions;
import com.lanvanix.skills.world.StackMore;
import com.lanvanix.skills.world.Travel;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lanvanix Skills mod entry point: initializes all subsystems and registers the
 * skill XP events (gathering, combat, cooking), perks and the /skills command.
 */
public class LanvanixSkills implements ModInitializer {

    public static final String MOD_ID = "ziellskills";
    /**
     * Shared logger named after the mod id, used here for the load message and the Polymer status
     * and warning lines.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Per-player last-tick food snapshot (used to detect finished eating). */
    private record EatState(int foodLevel, FoodProperties eating) {}

    /**
     * Keyed by player UUID and overwritten for every online player on each server tick; the leave
     * handler removes the entry, so it holds only players seen since their last join.
     */
    private static final Map<UUID, EatState> EAT_STATES = new HashMap<>();

    @Override
    public void onInitialize() {
        // Every subsystem is initialized before any event or command is registered, so no handler
        // below can fire against an uninitialized manager.
        SkillManager.init();
        HomeManager.init();
        BagManager.init();
        ZEnchants.init();
        BlackFairy.init();
        PerkCooldowns.init();
        PerkToggles.init();
        GolemSorter.init();
        Blueprints.init();
        AfkBot.init();
        Social.init();
        Seats.init();
        Gender.init();
        Workstations.init();
        NightVision.init();
        RankManager.init();
        VillagerControl.init();
        VillagerBook.init();
        NameIcons.init();
        ServerMenus.init();
        WalkCompass.init();
        Wings.init();
        GhastSpeed.init();
        Skins.init();
        Gacha.init();
        StackMore.init();
        Quests.init();
        Travel.init();
        Regions.init();
        ArmorHide.init();
        EchoShot.init();
        Friends.init();
        CdStudio.init();
        Avatars.init();
        CupidBoom.init();
        PartyGames.init();
        ColumnDig.init();
        MapShare.init();
        // Runs before the vanilla-style registrations; it swallows every failure, so a missing or
        // changed Polymer never stops the remaining lines.
        registerPolymerAssets();
        // Registers the sync payload's codec for server-to-client play packets; Fabric requires
        // payload types to be registered before they can be sent.
        PayloadTypeRegistry.clientboundPlay().register(SkillSyncPayload.TYPE, SkillSyncPayload.CODEC);
        registerBlockBreak();
        registerCombat();
        registerPlayerLifecycle();
        registerServerTick();
        registerCommands();
        // The 100 in the message is a literal that matches the 0 to 100 range of the set command
        // and the "/100" shown in chat.
        LOGGER.info("Lanvanix Skills loaded: {} skills, max level {}", Skill.values().length, 100);
    }

    // ---------------------------------------------------------------- skills

    private void registerBlockBreak() {
        // AFTER fires once the block is already gone, so the origin position is air when timber or
        // veinMine scan around it.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
            // Creative-mode breaks earn nothing and trigger no perks.
            if (!(player instanceof ServerPlayer sp) || sp.isCreative()) return;

            Skill skill = null;
            int xp = 0;
            double doubleChance = 0;

            // Order matters: logs, then mature crops, then ores before the generic pickaxe tag, so
            // an ore earns 12 XP rather than 1. Blocks matching none of the tags end the handler
            // at the null check.
            if (state.is(BlockTags.LOGS)) {
                skill = Skill.WOODCUTTING;
                xp = 3;
                // The chance is a plain fraction; for example, a Bonuses.eff result of 100 gives
                // 0.3, a 30% double-drop roll.
                doubleChance = Bonuses.eff(SkillManager.getLevel(sp, skill)) * 0.003;
            } else if (isMatureCrop(state)) {
                skill = Skill.FARMING;
                xp = 6;
                doubleChance = Bonuses.eff(SkillManager.getLevel(sp, skill)) * 0.003;
            } else if (state.is(BlockTags.ORES)) {
                skill = Skill.MINING;
                xp = 12;
                doubleChance = Bonuses.eff(SkillManager.getLevel(sp, skill)) * 0.0025;
            } else if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
                // Plain pickaxe blocks leave doubleChance at 0, so stone-like blocks never
                // double-drop.
                skill = Skill.MINING;
                xp = 1;
            } else if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
                skill = Skill.DIGGING;
                xp = 1;
                doubleChance = Bonuses.eff(SkillManager.getLevel(sp, skill)) * 0.0025;
            }
            if (skill == null) return;

            SkillManager.addXp(sp, skill, xp);

            // Level-scaled chance of double drops.
            if (doubleChance > 0 && sp.getRandom().nextDouble() < doubleChance) {
                // Drops the broken state's loot a second time at the same position, using the same
                // block entity.
                Block.dropResources(state, level, pos, blockEntity, sp, sp.getMainHandItem());
            }

            // Perk trigger (sneaking suppresses perks).
            ItemStack tool = sp.getMainHandItem();
            // Sneaking is checked only after XP and double drops, so it suppresses perks alone.
            if (sp.isShiftKeyDown()) return;
            // A perk fires only if its toggle is on and its cooldown allows it, and the cooldown
            // starts only when the perk actually broke something.
            if (skill == Skill.WOODCUTTING && tool.is(ItemTags.AXES)
                    && PerkToggles.on(sp, "timber") && PerkCooldowns.canUse(sp, PerkCooldowns.Perk.TIMBER)) {
                if (timber(sp, level, pos, tool)) PerkCooldowns.used(sp, PerkCooldowns.Perk.TIMBER);
            } else if (skill == Skill.MINING && xp == 12 && tool.is(ItemTags.PICKAXES)
                    && PerkToggles.on(sp, "vein") && PerkCooldowns.canUse(sp, PerkCooldowns.Perk.VEIN)) {
                // xp == 12 identifies the ore branch, so vein mining never runs on plain pickaxe
                // blocks.
                if (veinMine(sp, level, pos, state, tool)) PerkCooldowns.used(sp, PerkCooldowns.Perk.VEIN);
            }
        });
    }

    private static boolean naturalLeaves(BlockState s) {
        try {
            // Leaves without the PERSISTENT property, or with it false, count as natural, so
            // player-placed leaves don't make a log build look like a tree.
            return !s.hasProperty(net.minecraft.world.level.block.LeavesBlock.PERSISTENT)
                    || !s.getValue(net.minecraft.world.level.block.LeavesBlock.PERSISTENT);
        } catch (RuntimeException e) {
            return true; // can't tell — assume natural
        }
    }

    private static boolean isMatureCrop(BlockState state) {
        // Only fully grown crops give farming XP; breaking young crops returns null from the chain
        // above.
        return state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state);
    }

    /**
     * Fell a tree (BFS through logs at or above the origin), capped by level.
     * Only fires when natural leaves are found next to the logs.
     */
    private static boolean timber(ServerPlayer sp, Level level, BlockPos origin, ItemStack tool) {
        // The limit is checked only before each node is expanded, so a single expansion of up to
        // 26 neighbours can push the log count past it.
        int limit = Bonuses.timberLimit(SkillManager.getLevel(sp, Skill.WOODCUTTING));
        List<BlockPos> logs = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        seen.add(origin);
        boolean hasLeaves = false;
        while (!queue.isEmpty() && logs.size() < limit) {
            BlockPos p = queue.poll();
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos n = p.offset(dx, dy, dz);
                        // Scans all 26 neighbours, diagonals included, but never below the broken
                        // log's height, so roots and logs lower down stay. seen.add also rejects
                        // revisits.
                        if (n.getY() < origin.getY() || !seen.add(n)) continue;
                        BlockState s = level.getBlockState(n);
                        if (s.is(BlockTags.LOGS)) { logs.add(n); queue.add(n); }
                        else if (s.is(BlockTags.LEAVES) && naturalLeaves(s)) hasLeaves = true;
                    }
        }
        // Both conditions are required: a log cluster with no natural leaves anywhere in the scan
        // is left standing and the cooldown isn't consumed.
        if (!hasLeaves || logs.isEmpty()) return false;
        for (BlockPos p : logs) level.destroyBlock(p, true, sp);
        if (tool.isDamageableItem()) {
            // Durability costs one point per four logs, minimum one; for example, 10 felled logs
            // cost 2.
            tool.hurtAndBreak(Math.max(1, logs.size() / 4), sp, EquipmentSlot.MAINHAND);
        }
        // One XP per extra log, on top of the 3 the original break already gave.
        SkillManager.addXp(sp, Skill.WOODCUTTING, logs.size());
        return true;
    }

    /** Mine a whole ore vein (BFS through the same ore), capped by level. */
    private static boolean veinMine(ServerPlayer sp, Level level, BlockPos origin, BlockState oreState, ItemStack tool) {
        // Matching is by Block, not by full state, so any block of the same ore type counts
        // regardless of its properties.
        Block ore = oreState.getBlock();
        // Unlike timber, the labeled break stops as soon as the limit is reached, so found never
        // exceeds it. The search also goes in every direction, including down.
        int limit = Bonuses.veinLimit(SkillManager.getLevel(sp, Skill.MINING));
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        seen.add(origin);
        while (!queue.isEmpty() && found.size() < limit) {
            BlockPos p = queue.poll();
            scan:
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos n = p.offset(dx, dy, dz);
                        if (!seen.add(n)) continue;
                        // The origin itself is never in found, because it is pre-marked as seen
                        // and is already air.
                        if (level.getBlockState(n).getBlock() == ore) {
                            found.add(n);
                            queue.add(n);
                            if (found.size() >= limit) break scan;
                        }
                    }
        }
        if (found.isEmpty()) return false;
        for (BlockPos p : found) {
            Block.dropResources(level.getBlockState(p), level, p, level.getBlockEntity(p), sp, tool);
            level.destroyBlock(p, false, sp);
        }
        if (tool.isDamageableItem()) {
            // Costs one durability per two ores, minimum one; for example, 7 extra ores cost 3.
            tool.hurtAndBreak(Math.max(1, found.size() / 2), sp, EquipmentSlot.MAINHAND);
        }
        // Each extra ore gives 6 XP, half the 12 a single ore break gives.
        SkillManager.addXp(sp, Skill.MINING, found.size() * 6);
        return true;
    }

    // ---------------------------------------------------------------- combat

    private void registerCombat() {
        // Combat XP = kill, scaled by the enemy's max health.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // getEntity is the responsible entity, so a player's projectile kill also credits that
            // player.
            Entity attacker = source.getEntity();
            // Excludes kills of oneself.
            if (attacker instanceof ServerPlayer killer && entity != killer) {
                // For example, a 20-health mob gives round(10) = 10 XP, while a 1-health mob gives
                // round(0.5) = 1, raised to the minimum of 2.
                int xp = Math.max(2, Math.round(entity.getMaxHealth() / 2f));
                SkillManager.addXp(killer, Skill.COMBAT, xp);
            }
        });

        // Defense XP = damage taken, 1 to 10 per hit.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damageTaken, blocked) -> {
            if (entity instanceof ServerPlayer sp && damageTaken > 0) {
                // Rounded and clamped to 1..10; for example, 0.3 damage gives 1, 3.4 gives 3 and
                // 25 gives 10.
                int xp = Math.max(1, Math.min(10, Math.round(damageTaken)));
                SkillManager.addXp(sp, Skill.DEFENSE, xp);
            }
        });
    }

    // ------------------------------------------------------------- lifecycle

    private void registerPlayerLifecycle() {
        ServerPlayerEvents.JOIN.register(player -> {
            // Clears any cached per-player data before attributes are reapplied and the client is
            // synced.
            SkillManager.resetCache(player);
            SkillManager.applyAttributes(player);
            SkillManager.sync(player);
        });
        ServerPlayerEvents.LEAVE.register(player -> {
            // Dropping the eat snapshot means a rejoining player can't finish a meal started in an
            // earlier session.
            EAT_STATES.remove(player.getUUID());
            SkillManager.resetCache(player);
            SkillManager.forgetPopup(player);
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            SkillManager.resetCache(newPlayer);
            SkillManager.applyAttributes(newPlayer);
            // Health is refilled after the attributes are applied, so a skill-raised max health
            // starts full instead of at the vanilla respawn value.
            newPlayer.setHealth(newPlayer.getMaxHealth());
            SkillManager.sync(newPlayer);
        });
    }

    private void registerServerTick() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Refresh the break-speed bonus.
                SkillManager.updateBreakSpeed(player);

                // Cooking XP: detect a completed eat (food went up with no
                // active use right after).
                FoodData food = player.getFoodData();
                // Detection compares two consecutive ticks: the previous tick recorded the food
                // being used, and this tick shows a higher food level and no item in use.
                int foodNow = food.getFoodLevel();
                EatState prev = EAT_STATES.get(player.getUUID());
                if (prev != null && prev.eating() != null
                        && foodNow > prev.foodLevel() && !player.isUsingItem()) {
                    onFinishedEating(player, prev.eating());
                    // Re-reading after the bonus makes the stored baseline include it, so the next
                    // meal is measured from the boosted value.
                    foodNow = food.getFoodLevel(); // refresh after the bonus
                }
                FoodProperties eating = null;
                if (player.isUsingItem()) {
                    ItemStack inUse = player.getUseItem();
                    // Stays null when the item in use has no food component, for example a bow or
                    // shield, so those never count as eating.
                    eating = inUse.get(DataComponents.FOOD);
                }
                // Written for every online player on every tick, even when idle, so the comparison
                // always spans exactly one tick.
                EAT_STATES.put(player.getUUID(), new EatState(foodNow, eating));
            }
        });
    }

    private static void onFinishedEating(ServerPlayer player, FoodProperties props) {
        // Integer division with a floor of 1; for example, nutrition 5 gives 2 XP.
        SkillManager.addXp(player, Skill.COOKING, Math.max(1, props.nutrition() / 2));
        int level = SkillManager.getLevel(player, Skill.COOKING);
        // Level 0 players get the XP but no food bonus.
        if (level <= 0) return;
        double mult = Bonuses.eff(level) * 0.003;
        // For example, a Bonuses.eff result of 50 gives mult 0.15, so nutrition 5 adds round(0.75)
        // = 1 food.
        int bonusFood = (int) Math.round(props.nutrition() * mult);
        float bonusSat = (float) (props.saturation() * mult);
        FoodData food = player.getFoodData();
        int newFood = Math.min(20, food.getFoodLevel() + bonusFood);
        food.setFoodLevel(newFood);
        // Food is capped at 20, and saturation is capped at the new food level, keeping vanilla's
        // rule that saturation never exceeds food.
        food.setSaturation(Math.min(newFood, food.getSaturationLevel() + bonusSat));
    }

    // ------------------------------------------------------------ commands

    private void registerCommands() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // /skills opens the menu; admins can still set levels.
            dispatcher.register(
                    Commands.literal("skills")
                            .executes(ctx -> {
                                // Throws a command error when run from the console or a command
                                // block, since there is no player to show the menu to.
                                ServerPlayer player = ctx.getSource().getPlayerOrException();
                                ServerMenus.openMain(player);
                                return 1;
                            })
                            .then(Commands.literal("set")
                                    .requires(src -> src.permissions().hasPermission(
                                            Permissions.COMMANDS_GAMEMASTER))
                                    .then(Commands.argument("player", EntityArgument.player())
                                            .then(Commands.argument("skill", StringArgumentType.word())
                                                    .suggests((ctx, b) -> {
                                                        // Suggests every skill key, and parseSkill accepts
                                                        // the same keys in any letter case.
                                                        for (Skill s : Skill.values()) b.suggest(s.key());
                                                        return b.buildFuture();
                                                    })
                                                    .then(Commands.argument("level", IntegerArgumentType.integer(0, 100))
                                                            .executes(ctx -> {
                                                                ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                                                String name = StringArgumentType.getString(ctx, "skill");
                                                                int level = IntegerArgumentType.getInteger(ctx, "level");
                                                                Skill skill = parseSkill(name);
                                                                if (skill == null) {
                                                                    ctx.getSource().sendFailure(
                                                                            Component.literal("Unknown skill: " + name));
                                                                    // Returning 0 marks the command as failed after the
                                                                    // error message.
                                                                    return 0;
                                                                }
                                                                SkillManager.setLevel(target, skill, level);
                                                                ctx.getSource().sendSuccess(() -> Component.literal(
                                                                        "Set " + target.getName().getString() + "'s "
                                                                                + skill.displayName + " to level " + level),
                                                                        true);
                                                                return 1;
                                                            })))))
            );
        });
    }

    /**
     * Linear search over the skill enum; returns null when no key matches, and the caller handles
     * that case.
     */
    private static Skill parseSkill(String name) {
        for (Skill s : Skill.values()) {
            if (s.key().equalsIgnoreCase(name)) return s;
        }
        return null;
    }

    /**
     * Prints a gold header, then one line per skill with its level out of 100 and its bonus text
     * in gray.
     */
    private static void showSkillsInChat(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("✦ " + player.getName().getString()
                + "'s Skills ✦").withStyle(ChatFormatting.GOLD));
        for (Skill skill : Skill.values()) {
            int level = SkillManager.getLevel(player, skill);
            player.sendSystemMessage(Component.literal(" ● " + skill.displayName
                    + ": Lv " + level + "/100")
                    .withStyle(skill.color)
                    .append(Component.literal("  (" + skill.bonusText(level) + ")")
                            .withStyle(ChatFormatting.GRAY)));
        }
    }

    /**
     * Register our resources into Polymer's generated resource pack when the
     * optional Polymer library is present, all through reflection.
     *
     * The outer try catches every linkage error (missing class, moved field,
     * changed signature), so this never blocks mod loading.
     */
    private static void registerPolymerAssets() {
        try {
            // Throws ClassNotFoundException when Polymer is absent, which the outer catch turns
            // into a silent no-op.
            Class<?> utils = Class.forName("eu.pb4.polymer.resourcepack.api.PolymerResourcePackUtils");
            utils.getMethod("addModAssets", String.class).invoke(null, MOD_ID);
            LOGGER.info("Lanvanix Skills: assets added to Polymer resource pack");

            // The static event field is read with a null receiver; the listener below runs only
            // after Polymer has built its initial pack.
            Object event = utils.getField("RESOURCE_PACK_AFTER_INITIAL_CREATION_EVENT").get(null);
            Consumer<Object> listener = builder -> {
                // Each asset is added independently so one failure can't stop the rest.
                String[] paths = {
                    "assets/farmers-delight-patch/textures/sgui/cooking_pot.png",
                };
                for (String path : paths) {
                    try (InputStream in = LanvanixSkills.class.getClassLoader().getResourceAsStream(path)) {
                        // A path missing from the mod jar is skipped quietly; only read or
                        // reflection errors are logged.
                        if (in == null) continue;
                        byte[] data = in.readAllBytes();
                        // The builder class is looked up again for each path, so a failure on one
                        // asset is caught and logged without skipping the others.
                        Class.forName("eu.pb4.polymer.resourcepack.api.ResourcePackBuilder")
                                .getMethod("addData", String.class, byte[].class)
                                .invoke(builder, path, data);
                    } catch (Throwable t) {
                        LOGGER.warn("Lanvanix Skills: could not add {} to the Polymer pack: {}", path, t.toString());
                    }
                }
            };
            // Register the listener through whichever single-argument register overload exists.
            for (Method m : event.getClass().getMethods()) {
                if (m.getName().equals("register") && m.getParameterCount() == 1) {
                    // Only the first single-argument register found is called, and returning right
                    // after it keeps the listener from being registered twice.
                    m.invoke(event, listener);
                    return;
                }
            }
        } catch (Throwable ignored) {
            // Polymer absent or incompatible — nothing to do.
        }
    }
}
