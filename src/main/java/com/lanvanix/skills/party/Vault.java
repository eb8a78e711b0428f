/*
 * Saves a player's non-empty inventory slots, dimension, coordinates, view angles and game mode to
 * a compressed NBT file named by UUID, then clears the inventory. Later it reads that file back,
 * refills the slots, optionally returns the player to the saved place and mode, and deletes the
 * file. store and restore both use the static server field, which must be set before either runs.
 * Whether the file exists is what has checks to decide if a player still has things held back.
 * store returns any earlier file first, so a second store never overwrites items that were not yet
 * returned.
 */
package com.lanvanix.skills.party;

import com.lanvanix.skills.LanvanixSkills;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * File-backed storage for a Party Games player's normal inventory, position and game mode.
 *
 * <p>Everything is written to one file per player in the world folder, so it survives a server
 * restart, and is read back and deleted when the player's things are returned.
 */
final class Vault {
    /**
     * Used to find the world folder and the dimensions; has reports false while it is null.
     */
    static MinecraftServer server;

    private Vault() {}

    private static Path dir() {
        // Resolves to <world>/ziellskills/partygames/vault, built afresh from the server on each
        // call.
        return server.getWorldPath(LevelResource.ROOT).resolve("ziellskills").resolve("partygames").resolve("vault");
    }

    private static Path file(UUID id) {
        // A player with UUID u maps to u.dat; store writes u.tmp beside it first.
        return dir().resolve(id + ".dat");
    }

    static boolean has(UUID id) {
        // The null check comes first, so the question can be asked before setup without touching
        // the file system.
        return server != null && Files.exists(file(id));
    }

    /** Writes the inventory, position and game-mode to disk, then clears the inventory. */
    static boolean store(ServerPlayer p) {
        try {
            p.closeContainer();
            if (has(p.getUUID()) && !restore(p, false)) return false; // put back a still stored inventory before saving again
            // Registry-aware ops let the item codec write components that refer to registry
            // entries.
            RegistryOps<Tag> ops = p.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            Inventory inv = p.getInventory();
            ListTag items = new ListTag();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack s = inv.getItem(i);
                // Empty slots are not written; restore clears the inventory first, so an unlisted
                // slot comes back empty.
                if (s.isEmpty()) continue;
                // getOrThrow aborts the whole save on a stack it cannot encode, and the inventory
                // stays untouched because clearing happens last.
                Tag t = ItemStack.CODEC.encodeStart(ops, s).getOrThrow();
                CompoundTag c = new CompoundTag();
                // The slot index is kept so each stack returns to the same position, e.g. an item
                // saved from slot 5 is put back into slot 5.
                c.putInt("Slot", i);
                c.put("Item", t);
                items.add(c);
            }
            CompoundTag root = new CompoundTag();
            root.put("Items", items);
            // The dimension is stored as its identifier text and parsed back in restore.
            root.putString("Dim", p.level().dimension().identifier().toString());
            root.putDouble("X", p.getX());
            root.putDouble("Y", p.getY());
            root.putDouble("Z", p.getZ());
            root.putFloat("Yaw", p.getYRot());
            root.putFloat("Pitch", p.getXRot());
            // Game mode is stored by numeric id and read back with GameType.byId.
            root.putInt("Mode", p.gameMode().getId());
            Files.createDirectories(dir());
            Path tmp = dir().resolve(p.getUUID() + ".tmp");
            // Writing to a temp file and then moving it with ATOMIC_MOVE means the .dat file is
            // either the old one or the complete new one, never half-written.
            NbtIo.writeCompressed(root, tmp);
            Files.move(tmp, file(p.getUUID()), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Cleared only after the file is in place; any earlier exception returns false with
            // the items still in the inventory.
            inv.clearContent();
            // Pushes the now empty slots to the client.
            p.inventoryMenu.broadcastChanges();
            return true;
        } catch (Exception e) {
            LanvanixSkills.LOGGER.error("Party Games: could not save the inventory of " + p.getName().getString(), e);
            return false;
        }
    }

    /** Puts the inventory back and deletes the file. With {@code place} the game-mode and position are restored as well. */
    static boolean restore(ServerPlayer p, boolean place) {
        Path f = file(p.getUUID());
        // No file means nothing to return; the caller gets false and the player is left as is.
        if (!Files.exists(f)) return false;
        try {
            // Unlimited heap accounting keeps large inventories with heavy item data from being
            // rejected while reading.
            CompoundTag root = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
            RegistryOps<Tag> ops = p.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            p.closeContainer();
            Inventory inv = p.getInventory();
            // Whatever the player holds at this moment is replaced by the saved contents, not
            // merged with them.
            inv.clearContent();
            var items = root.getListOrEmpty("Items");
            for (int k = 0; k < items.size(); k++) {
                CompoundTag c = items.getCompoundOrEmpty(k);
                // A missing Slot reads as -1, and the next check skips entries with an
                // out-of-range slot or no Item tag.
                int slot = c.getIntOr("Slot", -1);
                Tag t = c.get("Item");
                if (slot < 0 || slot >= inv.getContainerSize() || t == null) continue;
                // A stack that fails to parse becomes empty, so the remaining slots are still
                // restored.
                ItemStack s = ItemStack.CODEC.parse(ops, t).result().orElse(ItemStack.EMPTY);
                inv.setItem(slot, s);
            }
            p.inventoryMenu.broadcastChanges();
            if (place) {
                // A missing Mode falls back to id 0.
                GameType gm = GameType.byId(root.getIntOr("Mode", 0));
                p.setGameMode(gm);
                ServerLevel lvl = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(root.getStringOr("Dim", "minecraft:overworld"))));
                // An unknown or unloaded dimension falls back to the overworld.
                if (lvl == null) lvl = server.overworld();
                // Missing coordinates default to the player's current position; the empty Set.of()
                // makes every value absolute rather than relative.
                p.teleportTo(lvl, root.getDoubleOr("X", p.getX()), root.getDoubleOr("Y", p.getY()), root.getDoubleOr("Z", p.getZ()), Set.of(), root.getFloatOr("Yaw", 0f), root.getFloatOr("Pitch", 0f), false);
                // Clears accumulated fall distance so the move does not carry it over.
                p.resetFallDistance();
            }
            // Reached only after every step succeeded; an exception jumps to the catch and the
            // file stays.
            Files.deleteIfExists(f);
            return true;
        } catch (Exception e) {
            // Keep the file so the stuff is not lost.
            LanvanixSkills.LOGGER.error("Party Games: could not restore the inventory of " + p.getName().getString() + " (file kept: " + f + ")", e);
            return false;
        }
    }
}
