/*
 * Gives each player a 54-slot bag that is stored as a persistent attachment, mapping slot-number
 * strings to item stacks. init wires a death hook to dropBag and registers /bag to open. open and
 * addItems each copy the attachment into a fresh BagContainer (addItems uses the open menu's
 * container instead when there is one), work on it, and write it
 * back through save, which replaces the whole map. While the menu is open, BagMenu saves on every
 * broadcast that follows a change and again on close. This makes the attachment the single source
 * of truth and every container a short-lived working copy.
 */
package com.lanvanix.skills.bag;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * The Bag -- a portable personal chest.
 *
 * <p>It is a 54-slot inventory (the same size as a double chest) opened by the
 * {@code /bag} command. The contents live on a persistent per-player
 * {@link AttachmentType}, keyed by slot index.
 *
 * <p>Death rule: when the player dies the bag's contents are dropped on the ground at
 * the death spot, the bag is emptied, and a message tells the player where the items
 * went.
 */
public final class BagManager {

    private BagManager() {}

    /** Number of slots -- a double chest. */
    public static final int SIZE = 54;

    /**
     * Keys are decimal slot indexes from "0" to "53" as written by save. The codec persists the
     * map with the player's data.
     */
    public static final AttachmentType<Map<String, ItemStack>> BAG = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("ziellskills", "bag"),
            b -> b.initializer(HashMap::new)
                    .persistent(Codec.unboundedMap(Codec.STRING, ItemStack.CODEC)));

    public static void init() {
        // On death, scatter the bag's contents at the death spot (stack by stack) and
        // reset it.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Only players have bags, so deaths of other living entities are ignored.
            if (entity instanceof ServerPlayer sp) dropBag(sp);
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(Commands.literal("bag").executes(ctx -> {
                    // getPlayerOrException throws a command failure when the source is not a
                    // player, such as the server console, so no bag is opened.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    open(player);
                    return 1;
                })));
    }

    /** Opens the player's bag as a 6-row chest GUI backed by their saved contents. */
    public static void open(ServerPlayer player) {
        BagContainer bag = new BagContainer();

        // Restore saved items into the container.
        Map<String, ItemStack> saved = player.getAttached(BAG);
        if (saved != null) {
            // Entries whose key does not parse, falls outside 0..53, or holds an empty stack are
            // skipped. Copies keep edits in the container from touching the stored map until save
            // replaces it.
            saved.forEach((key, stack) -> {
                try {
                    int slot = Integer.parseInt(key);
                    if (slot >= 0 && slot < SIZE && stack != null && !stack.isEmpty()) {
                        bag.setItem(slot, stack.copy());
                    }
                } catch (NumberFormatException ignored) {}
            });
        }
        // setItem during the restore marks the container changed. Clearing the flag stops the
        // first broadcast from re-saving contents that have not changed.
        bag.dirty = false;

        // The factory captures this container and player, so the player becomes the owner that
        // stillValid checks and that save writes to.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new BagMenu(id, inv, bag, player),
                Component.literal("\u273f " + player.getName().getString() + "'s Bag")));
        // A soft open cue.
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.ITEM_PICKUP,
                SoundSource.PLAYERS, 0.8f, 1.0f);
    }

    /**
     * On death the bag empties onto the ground at the death spot, stack by stack, as real
     * item entities. The bag attachment is then cleared. If the bag menu is open, its live
     * contents are saved first and the open container is emptied, so closing it later
     * doesn't write the items back.
     */
    private static void dropBag(ServerPlayer player) {
        // Saving first puts any items moved in the open menu into the attachment before it is
        // dropped. Emptying the container afterwards means the later removed() call writes an
        // empty bag instead of restoring the items.
        if (player.containerMenu instanceof BagMenu open) {
            save(player, open.bag);
            for (int i = 0; i < SIZE; i++) open.bag.setItem(i, ItemStack.EMPTY);
        }
        Map<String, ItemStack> saved = player.getAttached(BAG);
        // An empty or absent bag returns early, so no reset and no message happen.
        if (saved == null || saved.isEmpty()) return;
        ServerLevel level = player.level();
        int scattered = 0;
        for (ItemStack stack : saved.values()) {
            if (stack == null || stack.isEmpty()) continue;
            // Each stack spawns half a block above the player's feet as a separate entity holding
            // a copy.
            ItemEntity drop = new ItemEntity(level, player.getX(), player.getY() + 0.5, player.getZ(), stack.copy());
            level.addFreshEntity(drop);
            scattered++;
        }
        // The map is replaced with an empty one, which open and addItems then read as a bag with
        // nothing in it.
        player.setAttached(BAG, new HashMap<>());
        if (scattered > 0) {
            player.sendSystemMessage(Component.literal(
                    "\u2709 Your bag spilled " + scattered + " stack(s) where you died!").withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Tries to add items to the player's bag without opening the GUI. Returns the items
     * that did not fit (empty list if all were absorbed). Items are placed into existing
     * same-stack space first (via the container), then empty slots.
     */
    public static List<ItemStack> addItems(ServerPlayer player, List<ItemStack> items) {
        // Load current contents into a working container, or use the open menu's live container.
        BagMenu openMenu = player.containerMenu instanceof BagMenu m ? m : null;
        BagContainer bag = openMenu != null ? openMenu.bag : new BagContainer();
        // The restore matches open: bad keys, out-of-range slots and empty stacks are skipped.
        Map<String, ItemStack> saved = openMenu != null ? null : player.getAttached(BAG);
        if (saved != null) {
            saved.forEach((key, stack) -> {
                try {
                    int slot = Integer.parseInt(key);
                    if (slot >= 0 && slot < SIZE && stack != null && !stack.isEmpty()) {
                        bag.setItem(slot, stack.copy());
                    }
                } catch (NumberFormatException ignored) {}
            });
        }

        List<ItemStack> leftover = new ArrayList<>();
        // addItem tops up matching stacks before using empty slots and returns what did not fit.
        // For example, with one slot holding 60 cobblestone and every other slot full of other
        // items, adding 10 cobblestone fills that slot to 64 and returns 6 as leftover.
        for (ItemStack stack : items) {
            ItemStack rest = bag.addItem(stack.copy());
            if (!rest.isEmpty()) leftover.add(rest);
        }
        // The bag is saved even when nothing fit, which rewrites an unchanged map.
        save(player, bag);
        return leftover;
    }

    /** Persists the live bag container to the player's attachment. */
    static void save(ServerPlayer player, SimpleContainer bag) {
        // Only non-empty slots are written. A bag with items in slots 0 and 53 saves just the two
        // keys "0" and "53".
        Map<String, ItemStack> out = new HashMap<>();
        for (int i = 0; i < SIZE; i++) {
            ItemStack stack = bag.getItem(i);
            if (!stack.isEmpty()) out.put(Integer.toString(i), stack.copy());
        }
        player.setAttached(BAG, out);
    }

    /** SimpleContainer flagged dirty on any change so the menu can autosave. */
    static final class BagContainer extends SimpleContainer {
        boolean dirty = false;
        BagContainer() { super(SIZE); }
        /**
         * Every change through the container funnels into setChanged, so this flag is how BagMenu
         * learns the contents moved.
         */
        @Override public void setChanged() { super.setChanged(); dirty = true; }
    }

    /** Generic 6-row chest menu that autosaves the bag and guards who can use it. */
    static final class BagMenu extends ChestMenu {
        final BagContainer bag;
        private final ServerPlayer owner;

        BagMenu(int id, Inventory inv, BagContainer bag, ServerPlayer owner) {
            // GENERIC_9x6 with 6 rows gives 9 × 6 = 54 slots, which matches SIZE and the container
            // size.
            super(MenuType.GENERIC_9x6, id, inv, bag, 6);
            this.bag = bag;
            this.owner = owner;
        }

        @Override
        public void broadcastChanges() {
            super.broadcastChanges();
            // Persist as soon as the bag changed.
            if (bag.dirty) {
                // The flag is cleared before saving, so only a later change triggers another
                // write.
                bag.dirty = false;
                save(owner, bag);
            }
        }

        @Override
        public void removed(Player player) {
            super.removed(player);
            // The final save on close covers any change made after the last broadcast.
            save(owner, bag);
        }

        @Override
        public boolean stillValid(Player player) {
            // Returning false closes the menu for anyone but the owner, or once the owner has
            // died.
            return player == owner && owner.isAlive();
        }
    }
}
