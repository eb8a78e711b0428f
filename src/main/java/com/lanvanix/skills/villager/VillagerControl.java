/*
 * Lets a server player reroll an untraded villager's offers by sneaking and right-clicking it with
 * an emerald, and store a villager in an empty bucket and release it again by using that bucket on
 * a block. Both features turn the villager into a compound tag with save and rebuild it with load,
 * so the entity comes back with its stored data. All three actions share one per-player cooldown
 * map. Each callback returns PASS when it does not act, which leaves vanilla handling in place,
 * and returns SUCCESS or FAIL only when it handles the click itself.
 */
package com.lanvanix.skills.villager;

import com.lanvanix.skills.LanvanixSkills;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

public final class VillagerControl {

    private VillagerControl() {}

    public static void init() {
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // Only the main hand is handled, so the off hand cannot trigger a second reroll or
            // pickup from the same click.
            if (!(entity instanceof Villager villager) || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            ItemStack held = player.getItemInHand(hand);
            boolean cycle = player.isShiftKeyDown() && held.is(Items.EMERALD);
            // A bucket that already holds a villager is excluded, so clicking another villager
            // with it cannot overwrite the stored one.
            boolean bucket = held.is(Items.BUCKET) && !isVillagerBucket(held);
            if (!cycle && !bucket) return InteractionResult.PASS;
            // On the client these are not server types, so the client passes and all real work
            // happens on the server.
            if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) return InteractionResult.PASS;
            if (cycle) {
                cycleTrades(sp, sl, villager);
            } else {
                pickUp(sp, sl, villager, held);
            }
            // Returning SUCCESS ends handling, so the villager's normal interaction does not also
            // run.
            return InteractionResult.SUCCESS;
        });

        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            ItemStack held = player.getItemInHand(hand);
            if (!isVillagerBucket(held)) return InteractionResult.PASS;
            if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) return InteractionResult.PASS;
            // The villager appears in the block next to the clicked face; clicking the top of a
            // block at y=64 gives y=65.
            BlockPos at = hit.getBlockPos().relative(hit.getDirection());
            release(sp, sl, held, hand, at);
            return InteractionResult.SUCCESS;
        });

        // A filled villager bucket must not act like an ordinary bucket when used in the air.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Plain buckets get PASS and keep their vanilla behaviour.
            if (!isVillagerBucket(player.getItemInHand(hand))) return InteractionResult.PASS;
            return InteractionResult.FAIL;
        });
    }

    /**
     * Holds the last accepted action time in milliseconds per player UUID. Reroll, pickup and
     * release share it, so any one of them blocks all three for 500 ms.
     */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();

    /**
     * A blocked call does not refresh the stamp: accepted at 1000, a click at 1300 (300 < 500) is
     * refused and the stamp stays 1000, and a click at 1600 is accepted.
     */
    private static boolean cooling(ServerPlayer player) {
        long now = System.currentTimeMillis();
        Long last = COOLDOWN.get(player.getUUID());
        if (last != null && now - last < 500) return true;
        COOLDOWN.put(player.getUUID(), now);
        return false;
    }

    /**
     * Writes the villager's full entity data, which load reads back; problems go to a collector
     * that logs through the mod logger.
     */
    private static net.minecraft.nbt.CompoundTag save(ServerLevel level, Villager villager) {
        ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(LanvanixSkills.LOGGER);
        TagValueOutput out = TagValueOutput.createWithContext(reporter, level.registryAccess());
        villager.saveAsPassenger(out);
        return out.buildResult();
    }

    /**
     * Rebuilds an entity from a tag using the LOAD spawn reason and returns empty when no entity
     * can be created from it.
     */
    private static java.util.Optional<net.minecraft.world.entity.Entity> load(ServerLevel level, net.minecraft.nbt.CompoundTag tag) {
        ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(LanvanixSkills.LOGGER);
        ValueInput in = TagValueInput.create(reporter, level.registryAccess(), tag);
        return EntityType.create(in, level, new EntitySpawnRequest(EntitySpawnReason.LOAD, false));
    }

    private static void cycleTrades(ServerPlayer player, ServerLevel level, Villager villager) {
        if (cooling(player)) return;
        // Any villager XP is treated as proof that someone has traded, which locks its offers.
        if (villager.getVillagerXp() > 0) {
            player.sendOverlayMessage(Component.literal("This villager's trades are locked (someone already traded).")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // With no offers there is nothing to reroll.
        if (villager.getOffers().isEmpty()) {
            player.sendOverlayMessage(Component.literal("This villager has no job yet — give it a workstation first.")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        // Respawn the villager without its offers so that new ones are rolled.
        net.minecraft.nbt.CompoundTag tag = save(level, villager);
        // Both key spellings are removed, so the saved offers are dropped whichever name the save
        // used.
        tag.remove("Offers");
        tag.remove("offers");

        // The position is read before discard because the rebuilt villager is placed at these
        // coordinates.
        double x = villager.getX(), y = villager.getY(), z = villager.getZ();
        // The original is removed before the copy is added, so only one villager remains.
        villager.discard();

        load(level, tag).ifPresent(e -> {
            e.setPos(x, y, z);
            level.addFreshEntity(e);
            // The loaded data has no offers, so calling getOffers here makes the villager build a
            // fresh set now.
            if (e instanceof Villager v) v.getOffers();
        });

        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, y + 1.2, z, 10, 0.3, 0.4, 0.3, 0.0);
        level.playSound(null, villager.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1.0f, 1.0f);
        player.sendOverlayMessage(Component.literal("✦ New trades! Right-click the villager to look.")
                .withStyle(ChatFormatting.GREEN));
    }

    /**
     * The saved villager tag is nested under this key in the bucket's custom data, and the key's
     * presence is what marks a bucket as filled.
     */
    private static final String BUCKET_KEY = "lanvanix_villager";

    private static boolean isVillagerBucket(ItemStack stack) {
        if (!stack.is(Items.BUCKET)) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A plain bucket has no custom data and returns false.
        return data != null && data.copyTag().contains(BUCKET_KEY);
    }

    /**
     * Stores the villager in a new single bucket with a name and glint, removes the villager, and
     * uses up one empty bucket from the held stack.
     */
    private static void pickUp(ServerPlayer player, ServerLevel level, Villager villager, ItemStack held) {
        if (cooling(player)) return;
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        root.put(BUCKET_KEY, save(level, villager));
        ItemStack filled = new ItemStack(Items.BUCKET);
        filled.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        // A villager with a custom name keeps that name on the item; any other villager gets the
        // generic label.
        String name = villager.hasCustomName() ? villager.getName().getString() : "Villager";
        filled.set(DataComponents.CUSTOM_NAME,
                Component.literal("☺ " + name + " in a Bucket").withStyle(ChatFormatting.GREEN));
        filled.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);

        level.playSound(null, villager.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 1.0f, 1.2f);
        villager.discard();
        held.shrink(1);
        // If the held stack was a single bucket, the filled one takes its place in the main hand.
        // With more buckets, the filled one goes into the inventory, or drops at the player if the
        // inventory is full.
        if (held.isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, filled);
        } else if (!player.getInventory().add(filled)) {
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(
                    level, player.getX(), player.getY() + 0.5, player.getZ(), filled));
        }
    }

    private static void release(ServerPlayer player, ServerLevel level, ItemStack held, InteractionHand hand, BlockPos at) {
        if (cooling(player)) return;
        CustomData data = held.get(DataComponents.CUSTOM_DATA);
        if (data == null) return;
        // A missing key gives an empty tag rather than null, and load is left to reject it.
        net.minecraft.nbt.CompoundTag tag = data.copyTag().getCompoundOrEmpty(BUCKET_KEY);

        java.util.Optional<net.minecraft.world.entity.Entity> spawned = load(level, tag);
        if (spawned.isEmpty()) {
            player.sendOverlayMessage(Component.literal("The villager could not come out here.").withStyle(ChatFormatting.RED));
            return;
        }
        net.minecraft.world.entity.Entity e = spawned.get();
        // Adding 0.5 on x and z centres the villager in the block; y is the block's floor.
        e.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        if (level.getEntity(e.getUUID()) != null) e.setUUID(UUID.randomUUID());
        level.addFreshEntity(e);
        level.playSound(null, at, SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 1.0f, 1.2f);

        // In creative mode the filled bucket is kept, so the same stored villager can be released
        // again.
        if (!player.isCreative()) {
            player.setItemInHand(hand, new ItemStack(Items.BUCKET));
        }
    }
}
