/*
 * Hands out two currency items, Rex Coins and Astral Tickets, which are tagged gold nuggets and
 * paper, and converts them into wallet balances through convertCoins. init hooks chest use to add
 * bonus currency to loot-table chests and to claim spawned Treasure Chests, while initDrops hooks
 * ore breaking and player kills. serverTick drives three schedules off the tick counter: periodic
 * chest spawning via spawnNear and place, a once-a-second HUD hint, and an expiry sweep. The
 * HIDDEN list of live chests is shared by spawning, claiming, hinting and vanishing; it is loaded
 * from a text file in the world folder on first use and rewritten after every change. Currency
 * from ores, ordinary mobs and spawned chests is gated by Earn.rex and Earn.ticket, but boss kills
 * and loot-chest bonuses are not.
 */
package com.lanvanix.skills.quest;

import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.gacha.Gacha;
import com.lanvanix.skills.gacha.GachaStore;
import com.lanvanix.skills.world.Regions;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.Nameable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootTable;

/** Hidden Treasure Chests and other sources of Rex Coins and Astral Tickets.
    Every 7200 ticks each player may get a chest spawned nearby, announced in chat
    with the direction to walk; it VANISHES after 60 seconds if nobody opens it.
    Coins and tickets also drop from loot chests, bosses, hostile mobs and ores. */
public final class Treasure {
    /**
     * No instances are made; every member is static.
     */
    private Treasure() {}


    /** Rex Coin item (a named gold nugget), worth COIN_VALUE Rex each. */
    public static final String COIN_KEY = "lanvanix_rex";
    public static final int COIN_VALUE = 2; // each coin is worth 2 Rex

    /**
     * The per-item value goes into custom data and the stack count multiplies it later in
     * convertCoins, so coin(3) converts to 3 × 2 = 6 Rex.
     */
    public static ItemStack coin(int count) {
        ItemStack s = new ItemStack(Items.GOLD_NUGGET, count);
        s.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("ziellskills", "rex_coin"));
        s.set(DataComponents.CUSTOM_NAME, Component.literal("✦ Rex Coin").withStyle(st -> st.withColor(ChatFormatting.YELLOW).withItalic(false)));
        s.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal(COIN_VALUE + " Rex · turns into Rex when picked up").withStyle(st -> st.withColor(ChatFormatting.GRAY).withItalic(false)))));
        CompoundTag tag = new CompoundTag();
        tag.putInt(COIN_KEY, COIN_VALUE);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return s;
    }


    /**
     * Custom-data key marking Astral Tickets; each ticket stores 1, so a stack of n tickets
     * converts to n Astral.
     */
    public static final String TICKET_KEY = "lanvanix_astral";

    /** An Astral Ticket (named paper): 1 Astral = 1 wish. Walks into the wallet. */
    public static ItemStack ticket(int count) {
        ItemStack s = new ItemStack(Items.PAPER, count);
        s.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("ziellskills", "astral_ticket"));
        s.set(DataComponents.CUSTOM_NAME, Component.literal("✦ Astral Ticket").withStyle(st -> st.withColor(ChatFormatting.GOLD).withItalic(false)));
        s.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("1 Astral (1 wish) · turns into Astral when picked up").withStyle(st -> st.withColor(ChatFormatting.GRAY).withItalic(false)))));
        CompoundTag tag = new CompoundTag();
        // The stored 1 is the per-item value; the count passed to ticket() never changes it.
        tag.putInt(TICKET_KEY, 1);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return s;
    }

    /**
     * Reads the per-item ticket value from custom data, giving 0 for an empty stack, a stack with
     * no custom data, or one without the key.
     */
    static int ticketValue(ItemStack s) {
        if (s.isEmpty()) return 0;
        CustomData data = s.get(DataComponents.CUSTOM_DATA);
        return data == null ? 0 : data.copyTag().getIntOr(TICKET_KEY, 0);
    }

    /**
     * Same lookup as ticketValue but for the coin key; a result of 0 means "not a coin".
     */
    static int coinValue(ItemStack s) {
        if (s.isEmpty()) return 0;
        CustomData data = s.get(DataComponents.CUSTOM_DATA);
        return data == null ? 0 : data.copyTag().getIntOr(COIN_KEY, 0);
    }

    /** Turn all Rex Coins in the player's inventory into Rex, and all Astral
        Tickets into Astral. Returns whether anything was converted. */
    static boolean convertCoins(ServerPlayer p, GachaStore.PlayerData d) {
        // Walks every slot the Inventory reports, so any slot that holds coins or tickets is
        // swept, not only the hotbar.
        Inventory inv = p.getInventory();
        int total = 0, tickets = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            int v = coinValue(s), tv = ticketValue(s);
            // The coin check comes first, so a stack carrying both keys converts only as coins;
            // the whole slot is emptied, so a stack of 4 coins adds 4 × 2 = 8 Rex.
            if (v > 0) { total += v * s.getCount(); inv.setItem(i, ItemStack.EMPTY); }
            else if (tv > 0) { tickets += tv * s.getCount(); inv.setItem(i, ItemStack.EMPTY); }
        }
        if (tickets > 0) {
            // Tickets are credited directly on the player data and counted in the "tickets" stat;
            // Gacha.sync is called only after the balance has changed.
            d.tickets += tickets;
            d.bump("tickets", tickets);
            p.sendSystemMessage(Component.literal("✦ Astral Ticket found! ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("+" + tickets + " Astral").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                    .append(Component.literal("  (" + d.tickets + " total · /gacha)").withStyle(ChatFormatting.GRAY)));
            Quests.sound(p, SoundEvents.PLAYER_LEVELUP, 1.6f);
            Gacha.sync(p);
        }
        // Rex goes through Quests.addRex rather than a direct field change, and only once for the
        // summed total of all slots.
        if (total > 0) Quests.addRex(p, d, total, "Rex coins");
        return total > 0 || tickets > 0;
    }

    /**
     * Each call registers another listener, so this must run once at startup.
     */
    static void init() {
        // ─── Loot chests: opening one may add a Rex Coin, rarely a ticket ───────────────
        // We unpack the loot table ourselves and add a chance of a loose coin /
        // ticket into the freshly unpacked chest so it's inventory state that persists.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Client-side calls and non-server players go straight on to vanilla handling.
            if (level.isClientSide() || !(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
            if (sp.isSpectator()) return InteractionResult.PASS; // spectators must not consume chests
            // A *placed* Treasure Chest: opening it yields the whole hoard, once.
            BlockEntity be = level.getBlockEntity(hit.getBlockPos());
            // found is tried before the loot-table logic; its SUCCESS result ends the use, so
            // vanilla never opens the GUI of a chest that has just been removed. Ordinary chests
            // make found return false and fall through.
            if (be instanceof ChestBlockEntity chest && found(sp, chest, hit.getBlockPos())) return InteractionResult.SUCCESS;
            if (!(be instanceof RandomizableContainerBlockEntity rc)) return InteractionResult.PASS;
            ResourceKey<LootTable> key = rc.getLootTable();
            // A null key means no pending loot table, either never set or already unpacked, since
            // unpacking clears it; so the bonus rolls happen only on a chest's first opening.
            if (key == null) return InteractionResult.PASS;
            try {
                String path = key.identifier().getPath();
                boolean village = path.startsWith("chests/village/");
                // Filling first means the bonus is put into empty slots of the already-filled
                // inventory instead of being placed before vanilla fills it.
                rc.unpackLootTable(sp); // vanilla fills it now, as it would on opening
                RandomSource r = level.getRandom();
                // Village tables roll 65% for 1–2 coins, all other tables 45% for 1–3 coins;
                // unlike ore and mob drops, no Earn check applies here.
                if (r.nextFloat() < (village ? 0.65f : 0.45f)) // a modest table can also give nothing
                    putSomewhere(rc, coin(1 + r.nextInt(village ? 2 : 3)), r);
                // A separate roll from the coin roll, so one chest can get both.
                if (r.nextFloat() < (village ? 0.10f : 0.08f))
                    putSomewhere(rc, ticket(1), r);
            } catch (Exception e) {
                // Any exception is logged and the use still passes on, so the player can still
                // open the chest.
                LanvanixSkills.LOGGER.error("Lanvanix treasure loot", e);
            }
            return InteractionResult.PASS; // let vanilla open the (now stocked) chest
        });
    }

    /** Claim a placed Treasure Chest: the contents go STRAIGHT INTO THE FINDER'S BAG
        (dropped at their feet if it's full), the block dissolves, and it counts as
        found once. */
    private static boolean found(ServerPlayer p, ChestBlockEntity chest, BlockPos pos) {
        // The cheap name check runs first; anything not named exactly CHEST_NAME is left to the
        // normal chest path.
        if (!CHEST_NAME.equals(chestName(chest))) return false;
        if (!(p.level() instanceof ServerLevel level)) return false;
        // Only a chest that was actually spawned (and is still on the hidden list) counts;
        // drop it from the list now so the hint tick won't point at air.
        if (!hiddenLoaded) loadHidden(level.getServer());
        String dim = level.dimension().identifier().toString();
        // removeIf returns true only when this exact dimension and position is on the list, so a
        // chest with the same name anywhere else is treated as an ordinary chest.
        if (!HIDDEN.removeIf(h -> h.dim().equals(dim) && h.x() == pos.getX()
                && h.y() == pos.getY() && h.z() == pos.getZ()))
            return false;
        // Saved at once so that a restart cannot bring back the claimed entry.
        saveHidden(level.getServer());
        GachaStore.PlayerData d = GachaStore.get(p.getUUID());
        d.bump("treasure", 1);
        // Finds in the Nether and the End are counted separately as well.
        if (p.level().dimension() == Level.NETHER) d.bump("treasureNether", 1);
        if (p.level().dimension() == Level.END) d.bump("treasureEnd", 1);
        // Every claim gives a flat 10 Rex on top of the contents, before the contents are handed
        // out.
        Quests.addRex(p, d, 10, "found a Treasure Chest");
        GachaStore.save(p.getUUID());
        // place() never sets a loot table, so for spawned chests this only covers one set by other
        // means.
        chest.unpackLootTable(p);
        int items = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            // removeItemNoUpdate empties each slot, so the container is already empty by the time
            // the block is removed.
            ItemStack s = chest.removeItemNoUpdate(i);
            if (s.isEmpty()) continue;
            // The count is taken before adding, so the message includes items that end up dropped
            // at the player's feet.
            items += s.getCount();
            // Inventory.add shrinks s by whatever fitted; any remainder becomes an item entity at
            // the player with no pickup delay, so it is picked up straight back if room appears.
            if (!p.getInventory().add(s) && !s.isEmpty()) {
                ItemEntity it = new ItemEntity(level, p.getX(), p.getY() + 0.3, p.getZ(), s);
                it.setNoPickUpDelay();
                level.addFreshEntity(it);
            }
        }
        // Pushes the changed inventory to the player's open menu so the new items show at once.
        p.containerMenu.broadcastChanges();
        chest.setChanged();
        level.removeBlock(pos, false);
        level.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 14, 0.3, 0.3, 0.3, 0.02);
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 0.7, pos.getZ() + 0.5, 10, 0.4, 0.3, 0.4, 0.0);
        Quests.sound(p, SoundEvents.PLAYER_LEVELUP, 0.6f);
        p.sendSystemMessage(Component.literal("✦ You found a hidden Treasure Chest! ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(items + " item" + (items == 1 ? "" : "s") + " went into your bag · ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("(" + d.stat("treasure") + " found so far)").withStyle(ChatFormatting.GRAY)));
        return true;
    }

    // ──────────────────── OTHER DROP SOURCES ────────────────────

    static void initDrops() {
        // Ore break (not in creative): rare Rex Coin or Astral Ticket.
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, be) -> {
            // Creative breaks give nothing; the cast holds because the level is not client side.
            if (level.isClientSide() || !(player instanceof ServerPlayer sp) || sp.isCreative()) return;
            try {
                oreDrop((ServerLevel) level, sp, pos, state);
            } catch (Exception e) {
                LanvanixSkills.LOGGER.error("Lanvanix ore drop", e);
            }
        });
        // Player kills: guaranteed coins/tickets from bosses, rare ones from hostile mobs.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // source.getEntity() is the responsible entity, such as the shooter of an arrow; only
            // players count, and a player's own death is ignored.
            Entity attacker = source.getEntity();
            if (!(attacker instanceof ServerPlayer sp) || sp == entity) return;
            try {
                mobDrop(sp, entity);
            } catch (Exception e) {
                LanvanixSkills.LOGGER.error("Lanvanix mob drop", e);
            }
        });
    }

    private static void oreDrop(ServerLevel level, ServerPlayer p, BlockPos pos, BlockState state) {
        RandomSource r = level.getRandom();
        // "Rich" covers diamond and emerald ores in both stone variants plus ancient debris; only
        // these can yield tickets.
        boolean rich = state.is(Blocks.DIAMOND_ORE) || state.is(Blocks.DEEPSLATE_DIAMOND_ORE)
                || state.is(Blocks.EMERALD_ORE) || state.is(Blocks.DEEPSLATE_EMERALD_ORE) || state.is(Blocks.ANCIENT_DEBRIS);
        boolean ore = rich || state.is(BlockTags.IRON_ORES) || state.is(BlockTags.GOLD_ORES) || state.is(BlockTags.COPPER_ORES)
                || state.is(Blocks.COAL_ORE) || state.is(Blocks.DEEPSLATE_COAL_ORE) || state.is(Blocks.REDSTONE_ORE)
                || state.is(Blocks.DEEPSLATE_REDSTONE_ORE) || state.is(Blocks.LAPIS_ORE) || state.is(Blocks.DEEPSLATE_LAPIS_ORE)
                || state.is(Blocks.NETHER_QUARTZ_ORE) || state.is(Blocks.NETHER_GOLD_ORE);
        // Any other block gives nothing, including stone or other ores not listed here.
        if (!ore) return;
        ItemStack drop = null;
        GachaStore.PlayerData pd = GachaStore.get(p.getUUID());
        // Tickets only come from the richest ores (diamond/emerald/ancient debris),
        // and only while Earn.ticket allows one; otherwise a Rex Coin may drop.
        if (rich && r.nextFloat() < 0.010f && Earn.ticket(pd)) drop = ticket(1);
        else if (r.nextFloat() < (rich ? 0.10f : 0.010f) && Earn.rex(pd, COIN_VALUE) > 0) drop = coin(1);
        if (drop == null) return;
        // Only coin drops are counted in "oreCoins"; ticketValue tells the two apart.
        if (ticketValue(drop) == 0) GachaStore.get(p.getUUID()).bump("oreCoins", 1);
        // Plain item drop, picked up normally.
        ItemEntity it = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop);
        // The default pickup delay makes the coin behave like a normal block drop instead of being
        // absorbed instantly.
        it.setDefaultPickUpDelay();
        level.addFreshEntity(it);
        level.sendParticles(ParticleTypes.WAX_ON, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 8, 0.3, 0.3, 0.3, 0.02);
    }

    private static void mobDrop(ServerPlayer p, LivingEntity e) {
        if (!(e.level() instanceof ServerLevel level)) return;
        RandomSource r = level.getRandom();
        EntityType<?> t = e.getType();
        // These four types always drop currency, without Earn checks and whatever their hostility.
        boolean boss = t == EntityTypes.WITHER || t == EntityTypes.ENDER_DRAGON
                || t == EntityTypes.WARDEN || t == EntityTypes.ELDER_GUARDIAN;
        List<ItemStack> drops = new ArrayList<>();
        if (boss) {
            // 6 + nextInt(5) gives 6–10 coins, worth 12–20 Rex.
            drops.add(coin(6 + r.nextInt(5)));
            // The Elder Guardian gives 1 ticket and the other bosses 2.
            drops.add(ticket(t == EntityTypes.ELDER_GUARDIAN ? 1 : 2));
        } else if (e instanceof Enemy) {
            // A coin on ~1.5% of hostile kills; tickets are far rarer.
            GachaStore.PlayerData pd = GachaStore.get(p.getUUID());
            // The coin roll succeeds 1.5% of the time; a coin drops only if Earn.rex also allows
            // one coin's worth.
            if (r.nextFloat() < 0.015f) {
                if (Earn.rex(pd, COIN_VALUE) > 0) drops.add(coin(1));
            } else if (r.nextFloat() < 0.0003f && Earn.ticket(pd)) drops.add(ticket(1));
        }
        if (drops.isEmpty()) return;
        // Counted once per non-boss kill that dropped anything, whether coin or ticket.
        if (!boss) GachaStore.get(p.getUUID()).bump("mobCoins", 1);
        for (ItemStack s : drops) {
            ItemEntity it = new ItemEntity(level, e.getX(), e.getY() + 0.5, e.getZ(), s);
            it.setDefaultPickUpDelay();
            level.addFreshEntity(it);
        }
    }

    /**
     * Places the stack whole into a randomly chosen empty slot and never merges it with existing
     * stacks.
     */
    private static void putSomewhere(Container c, ItemStack s, RandomSource r) {
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).isEmpty()) empty.add(i);
        // A full container gets nothing and the stack is simply not placed.
        if (empty.isEmpty()) return;
        c.setItem(empty.get(r.nextInt(empty.size())), s);
    }

    // ──────────────────── VANISHING TREASURE CHESTS ────────────────────
    // A treasure chest appears at a spot ~25–50 blocks from a player; walk to it and
    // open it to get its loot and Rex. Once its minute is up it vanishes again —
    // dissolving in a puff, contents and all. Live chests are remembered on disk so
    // the hint tick can point at them and the vanish tick can clear them.

    /** A spawned treasure chest and the time (ms) it expires. */
    private record Hidden(String dim, int x, int y, int z, long until) {}
    /**
     * Shared by spawnNear, found, hintTick and vanishTick; each of them loads it from disk first
     * if it hasn't been loaded yet.
     */
    private static final List<Hidden> HIDDEN = new ArrayList<>();
    /**
     * Stays false until the first loadHidden call, which sets it even when reading fails.
     */
    private static boolean hiddenLoaded;

    /**
     * The list file sits in a ziellskills folder under the world's root directory.
     */
    private static java.nio.file.Path hiddenFile(MinecraftServer s) {
        return s.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .resolve("ziellskills").resolve("treasure_chests.txt");
    }

    /** The unfound set lives on disk so it survives a restart; format
        "dim x y z untilMs" per line. */
    private static void loadHidden(MinecraftServer s) {
        // The flag is set and the list cleared before reading, so a missing or unreadable file
        // leaves an empty list and isn't reread on every tick.
        hiddenLoaded = true; HIDDEN.clear();
        try {
            java.nio.file.Path f = hiddenFile(s);
            if (!java.nio.file.Files.exists(f)) return;
            for (String line : java.nio.file.Files.readAllLines(f)) {
                String[] p = line.split(" ");
                // Lines that don't split into exactly five space-separated fields are skipped; a
                // number that fails to parse ends the read, keeping the entries read before it.
                if (p.length == 5) HIDDEN.add(new Hidden(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]),
                        Integer.parseInt(p[3]), Long.parseLong(p[4])));
            }
        } catch (Exception e) { LanvanixSkills.LOGGER.warn("Lanvanix treasure list: {}", e.toString()); }
    }

    private static void saveHidden(MinecraftServer s) {
        try {
            StringBuilder sb = new StringBuilder();
            // The whole list is rewritten each time, one line per chest, in the same field order
            // loadHidden parses.
            for (Hidden h : HIDDEN) sb.append(h.dim()).append(' ').append(h.x()).append(' ').append(h.y())
                    .append(' ').append(h.z()).append(' ').append(h.until()).append('\n');
            java.nio.file.Path f = hiddenFile(s);
            // Creates the ziellskills folder on the first save.
            java.nio.file.Files.createDirectories(f.getParent());
            java.nio.file.Files.writeString(f, sb.toString());
        } catch (Exception e) { LanvanixSkills.LOGGER.warn("Lanvanix treasure list: {}", e.toString()); }
    }

    /** Remove expired chests once their chunk is loaded (or their dimension is gone). */
    private static void vanishTick(MinecraftServer s) {
        // Runs every 100 ticks from serverTick.
        if (!hiddenLoaded) loadHidden(s);
        if (HIDDEN.isEmpty()) return;
        // Expiry uses wall-clock milliseconds, so time passes while the server is stopped; a chest
        // whose minute ran out during downtime is cleared on the first sweep after its chunk
        // loads.
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (java.util.Iterator<Hidden> it = HIDDEN.iterator(); it.hasNext();) {
            Hidden h = it.next();
            if (h.until() > now) continue;
            ServerLevel level = null;
            // The level is found by comparing dimension identifier strings with the stored one.
            for (ServerLevel l : s.getAllLevels())
                if (l.dimension().identifier().toString().equals(h.dim())) level = l;
            BlockPos pos = new BlockPos(h.x(), h.y(), h.z());
            // An expired chest in an unloaded chunk keeps its entry for a later sweep; an entry
            // whose dimension no longer exists falls through and is dropped.
            if (level != null && !level.isLoaded(pos)) continue; // wait until the chunk is loaded
            // The entry is removed before the block is checked, so a chest that was broken or
            // replaced still leaves the list.
            it.remove(); changed = true;
            if (level == null || !(level.getBlockEntity(pos) instanceof ChestBlockEntity be)) continue;
            String name = chestName(be);
            // The name check keeps any other chest now standing at that spot from being removed.
            if (name == null || !name.startsWith(CHEST_NAME)) continue;
            // Contents are cleared before the block goes, so the loot vanishes with it instead of
            // spilling.
            be.clearContent();
            level.removeBlock(pos, false);
            level.sendParticles(ParticleTypes.POOF, h.x() + 0.5, h.y() + 0.5, h.z() + 0.5,
                    12, 0.3, 0.3, 0.3, 0.02);
        }
        if (changed) saveHidden(s);
    }

    /** Eight arrows relative to where the player faces (0 = straight ahead, clockwise) for the hint HUD. */
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
    /** Index 0 = south (yaw 0), then 45° steps clockwise. */
    private static final String[] COMPASS = {"south", "south-west", "west",
            "north-west", "north", "north-east", "east", "south-east"};

    /**
     * Uses the same yaw convention as the game: a target due south gives atan2(0, +) = 0, index 0,
     * "south"; due west gives 90°, index 2, "west"; due east gives −90°, floorMod(−2, 8) = 6,
     * "east".
     */
    private static String compass(double x, double z, BlockPos to) {
        double yaw = Math.toDegrees(Math.atan2(-(to.getX() + 0.5 - x), to.getZ() + 0.5 - z));
        return COMPASS[Math.floorMod((int) Math.round(yaw / 45), 8)];
    }

    /** Every 20 ticks: turn each player's nearest live treasure chest into a HUD
        arrow (with live distance/time) and, when close, sparkle the spot. */
    private static void hintTick(MinecraftServer s) {
        // Runs every 20 ticks from serverTick.
        if (!hiddenLoaded) loadHidden(s);
        if (HIDDEN.isEmpty()) return;
        long now = System.currentTimeMillis();
        java.util.Set<Hidden> sparkle = new java.util.HashSet<>();
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            if (p.isSpectator()) continue;
            ServerLevel level = p.level();
            String dim = level.dimension().identifier().toString();
            Hidden best = null;
            // 64 squared is 4096; distances are compared squared and horizontally only, which
            // avoids a square root per chest.
            double bestD = 64.0 * 64.0; // only point out ones within 64 blocks
            for (Hidden h : HIDDEN) {
                if (!h.dim().equals(dim) || h.until() < now) continue; // expired: awaiting its vanish
                double dx = h.x() + 0.5 - p.getX(), dz = h.z() + 0.5 - p.getZ();
                double d2 = dx * dx + dz * dz;
                if (d2 >= bestD) continue;
                BlockPos pos = new BlockPos(h.x(), h.y(), h.z());
                // Where the chunk is loaded, the chest must still be there.
                if (level.isLoaded(pos) && (!(level.getBlockEntity(pos) instanceof ChestBlockEntity be)
                        || !CHEST_NAME.equals(chestName(be)))) continue;
                // Chests in unloaded chunks are accepted as candidates without checking the block.
                best = h; bestD = d2;
            }
            if (best == null) continue;
            double dx = best.x() + 0.5 - p.getX(), dz = best.z() + 0.5 - p.getZ();
            // Horizontal distance rounded to whole blocks, e.g. dx 30, dz 40 gives 50.
            int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
            // Arrow: angle to the spot relative to where the player faces, in 45° steps.
            double want = Math.toDegrees(Math.atan2(-dx, dz));
            // Sector 0 is straight ahead: facing south (yaw 0) with the chest due west (want 90°)
            // gives sector 2, the "→" arrow, since west is to the right when facing south.
            int sector = Math.floorMod((int) Math.round(net.minecraft.util.Mth.wrapDegrees(want - p.getYRot()) / 45), 8);
            // Adding 999 rounds up to whole seconds, never below 1: 1500 ms left shows 2s, 1 ms
            // shows 1s.
            int left = (int) Math.max(1, (best.until() - now + 999) / 1000);
            // Compared against the player's block Y; "up" or "down" appears only beyond 4 blocks
            // of difference.
            int dy = best.y() - p.getBlockY();
            // Within 4 blocks the arrow gives way to a "right here" line; the text turns yellow
            // within 12 blocks.
            String text = dist <= 4 ? "✦ The Treasure Chest is right here!"
                    : "✦ Treasure " + ARROWS[sector] + " " + dist + " blocks"
                    + (Math.abs(dy) > 4 ? (dy > 0 ? " · up" : " · down") : "")
                    + "  ·  " + left + "s left";
            p.sendOverlayMessage(Component.literal(text)
                    .withStyle(dist <= 12 ? ChatFormatting.YELLOW : ChatFormatting.GOLD));
            // A set, so a chest near several players gets one particle burst per hint tick.
            if (dist <= 24) sparkle.add(best);
        }
        for (Hidden h : sparkle) {
            // The chest's level is found by dimension string, since Hidden stores no level
            // reference.
            for (ServerLevel l : s.getAllLevels()) {
                if (!l.dimension().identifier().toString().equals(h.dim())) continue;
                l.sendParticles(ParticleTypes.END_ROD, h.x() + 0.5, h.y() + 1.2, h.z() + 0.5,
                        4, 0.15, 0.6, 0.15, 0.01);
            }
        }
    }

    private static final int SPAWN_EVERY_TICKS = 7200; // 6 minutes
    private static final float SPAWN_CHANCE = 0.4f; // chance per player per spawn check
    static void serverTick(MinecraftServer s) {
        // The offsets keep the three jobs on separate ticks: hint ticks satisfy now % 20 == 5 and
        // vanish ticks now % 100 == 37, which never meet, and spawn ticks give now % 100 == 23 and
        // now % 20 == 3.
        int now = s.getTickCount();
        if (now % 100 == 37) vanishTick(s);
        if (now % 20 == 5) hintTick(s);
        if (now % SPAWN_EVERY_TICKS != 123) return;
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            if (p.isSpectator()) continue;
            // Each player rolls independently, so on average a player gets a chest on 2 of every 5
            // spawn checks.
            if (p.getRandom().nextFloat() >= SPAWN_CHANCE) continue;
            // A failure for one player is logged and the loop goes on to the others.
            try {
                spawnNear(p, false);
            } catch (Exception e) {
                LanvanixSkills.LOGGER.error("Lanvanix treasure spawn", e);
            }
        }
    }

    /** Place a loot-filled chest near the player. Returns a short status or null.
        With {@code admin} the spot and contents are the same, but the player isn't pinged. */
    static String spawnNear(ServerPlayer p, boolean admin) {
        ServerLevel level = p.level();
        RandomSource r = level.getRandom();
        // Up to 24 random spots are tried; null comes back when none qualifies.
        for (int attempt = 0; attempt < 24; attempt++) {
            double ang = r.nextDouble() * Math.PI * 2;
            // nextInt(26) gives 0–25, so the ring spans 25–50 blocks horizontally.
            int dist = 25 + r.nextInt(26); // 25..50 blocks — a real errand, not at your feet
            int x = p.getBlockX() + (int) Math.round(Math.cos(ang) * dist);
            int z = p.getBlockZ() + (int) Math.round(Math.sin(ang) * dist);
            // Columns in unloaded chunks are skipped rather than forcing a load.
            if (!level.hasChunkAt(new BlockPos(x, 0, z))) continue;
            // This heightmap ignores leaves, so the spot is the first block above solid ground
            // even under a canopy.
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos top = new BlockPos(x, surface, z);
            String kind = null; BlockPos at = null;
            if (level.dimension() == Level.NETHER) {
                // In the Nether a cave floor is searched instead, with the scan starting no higher
                // than y 120.
                at = caveSpot(level, x, z, Math.min(surface, 120), r, false); kind = "nether";
            } else if (level.dimension() == Level.END) {
                // End: only where the column has ground well above the void.
                if (okSpot(level, top) && top.getY() > level.getMinY() + 10) { at = top; kind = "end island"; }
            } else {
                // Inside a village, on open ground under the sky, or under a tree.
                if (level.structureManager().getStructureWithPieceAt(top, StructureTags.VILLAGE).isValid()) {
                    // Inside a village the spot only needs to pass okSpot, whatever the sky or
                    // leaves.
                    if (okSpot(level, top)) { at = top; kind = "village"; }
                } else if (okSpot(level, top) && level.canSeeSky(top)) {
                    // On open sky the kind is still "under a tree" when leaves lie within 7 blocks
                    // overhead.
                    at = top; kind = underLeaves(level, top) ? "under a tree" : "open ground";
                } else if (okSpot(level, top) && underLeaves(level, top)) {
                    at = top; kind = "under a tree";
                }
            }
            // Only spots where Regions.at returns null are used; otherwise the next attempt is
            // tried.
            if (at != null && Regions.at(level, at) == null) {
                place(level, at, r, kind, GachaStore.get(p.getUUID()));
                // Remember it so the vanish tick can find and clear it later.
                if (!hiddenLoaded) loadHidden(level.getServer());
                // The entry expires VANISH_MS after placement, in wall-clock time.
                HIDDEN.add(new Hidden(level.dimension().identifier().toString(),
                        at.getX(), at.getY(), at.getZ(), System.currentTimeMillis() + VANISH_MS));
                saveHidden(level.getServer());
                LanvanixSkills.LOGGER.info("Lanvanix treasure chest ({}) at {} {} {}", kind, at.getX(), at.getY(), at.getZ());
                if (!admin) {
                    // This distance includes the vertical difference, so it can be larger than the
                    // 25–50 horizontal range used to pick the spot.
                    int d = (int) Math.round(Math.sqrt(p.blockPosition().distSqr(at)));
                    p.sendSystemMessage(Component.literal("✦ A Treasure Chest appeared " + compass(p.getX(), p.getZ(), at)
                            + " of you, about " + d + " blocks away! Follow the arrow on screen · 1 minute")
                            .withStyle(ChatFormatting.GOLD));
                    Quests.sound(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f);
                }
                // A status string for admin callers: the coordinates plus the kind of spot chosen.
                return at.getX() + " " + at.getY() + " " + at.getZ() + " (" + kind + ")";
            }
        }
        return null;
    }

    /**
     * 60 000 ms, the expiry used for every spawned chest.
     */
    private static final long VANISH_MS = 60_000; // walk to it within a minute

    private static boolean okSpot(ServerLevel level, BlockPos pos) {
        BlockState here = level.getBlockState(pos);
        // The spot itself must be air, or a replaceable block without fluid, such as short grass;
        // water fails.
        if (!here.isAir() && !(here.canBeReplaced() && here.getFluidState().isEmpty())) return false;
        if (!level.getFluidState(pos).isEmpty()) return false;
        BlockState below = level.getBlockState(pos.below());
        // The block below needs a full top face to hold the chest.
        if (!below.isFaceSturdy(level, pos.below(), Direction.UP)) return false;
        // A chest directly below is refused, so spawned chests never sit on another chest.
        return below.getFluidState().isEmpty() && !below.is(Blocks.CHEST);
    }

    /** Leaves within 7 blocks overhead. */
    private static boolean underLeaves(ServerLevel level, BlockPos pos) {
        // Checks the 7 blocks above in turn and stops at the first leaves found.
        for (int i = 1; i <= 7; i++)
            if (level.getBlockState(pos.above(i)).is(net.minecraft.tags.BlockTags.LEAVES)) return true;
        return false;
    }

    /** A random cave floor at least 8 blocks below {@code surface}: dark (no sky light) when
        {@code dark}, any air pocket otherwise. */
    private static BlockPos caveSpot(ServerLevel level, int x, int z, int surface, RandomSource r, boolean dark) {
        List<BlockPos> spots = new ArrayList<>();
        int min = level.getMinY() + 4;
        // Scans downward from 8 below the given height to just above minY + 4, collecting every
        // fitting spot in the column.
        for (int y = surface - 8; y > min; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            // Both the spot and the block above must be air, which gives two blocks of headroom.
            if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()) continue;
            if (!okSpot(level, pos)) continue;
            // The only caller passes dark = false, so sky-lit pockets are allowed there.
            if (dark && level.getBrightness(LightLayer.SKY, pos) != 0) continue;
            spots.add(pos);
        }
        // One spot is picked at random from all candidates in the column.
        return spots.isEmpty() ? null : spots.get(r.nextInt(spots.size()));
    }

    /**
     * One weighted loot entry: item, inclusive count range min..max, and its relative weight.
     */
    private record Loot(Item item, int min, int max, int weight) {}

    /**
     * The weights add up to 91, so each pick has a 10/91 chance of bread and a 1/91 chance of
     * diamonds.
     */
    private static final Loot[] LOOT = {
            new Loot(Items.BREAD, 2, 6, 10), new Loot(Items.COOKED_BEEF, 2, 5, 8),
            new Loot(Items.COAL, 4, 12, 10), new Loot(Items.IRON_INGOT, 1, 5, 9),
            new Loot(Items.GOLD_INGOT, 1, 3, 6), new Loot(Items.EMERALD, 1, 4, 6),
            new Loot(Items.ARROW, 6, 16, 6), new Loot(Items.TORCH, 6, 16, 7),
            new Loot(Items.EXPERIENCE_BOTTLE, 2, 6, 5), new Loot(Items.LAPIS_LAZULI, 3, 9, 5),
            new Loot(Items.REDSTONE, 4, 10, 5), new Loot(Items.GOLDEN_CARROT, 2, 5, 4),
            new Loot(Items.GOLDEN_APPLE, 1, 1, 2), new Loot(Items.DIAMOND, 1, 2, 1),
            new Loot(Items.NAME_TAG, 1, 1, 2), new Loot(Items.SADDLE, 1, 1, 2),
            new Loot(Items.ENDER_PEARL, 1, 3, 3),
    };

    /** The custom name that marks a placed Treasure Chest. */
    public static final String CHEST_NAME = "✦ Treasure Chest";

    /** Custom name of a block entity, from its Nameable name or else its CUSTOM_NAME component. */
    static String chestName(BlockEntity be) {
        // The Nameable custom name wins; the CUSTOM_NAME component is read only when that name is
        // absent.
        if (be instanceof Nameable n && n.getCustomName() != null)
            return n.getCustomName().getString();
        Component c = be.components().get(DataComponents.CUSTOM_NAME);
        return c == null ? null : c.getString();
    }

    private static void place(ServerLevel level, BlockPos pos, RandomSource r, String kind, GachaStore.PlayerData playerData) {
        // Faces a random horizontal direction.
        BlockState chest = Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, Direction.Plane.HORIZONTAL.getRandomDirection(r));
        // Block.UPDATE_CLIENTS sends the change to clients without the neighbour-update flag.
        level.setBlock(pos, chest, Block.UPDATE_CLIENTS);
        // If no chest block entity is found, nothing is named or filled.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity be)) return;
        // This name is what found, vanishTick and hintTick look for to recognise a Treasure Chest.
        be.applyComponents(DataComponentMap.builder()
                .set(DataComponents.CUSTOM_NAME, Component.literal(CHEST_NAME).withStyle(ChatFormatting.GOLD))
                .build(), DataComponentPatch.EMPTY);
        int total = 0;
        for (Loot l : LOOT) total += l.weight();
        // 3 + nextInt(4) gives 3–6 weighted picks; repeated items become separate stacks.
        int n = 3 + r.nextInt(4);
        for (int i = 0; i < n; i++) {
            // The pick is walked down the table: pick = 15 minus bread's 10 leaves 5, minus beef's
            // 8 leaves −3, so cooked beef is chosen.
            int pick = r.nextInt(total);
            for (Loot l : LOOT) {
                pick -= l.weight();
                if (pick < 0) {
                    // The amount is uniform in min..max inclusive, e.g. coal gives 4–12.
                    putSomewhere(be, new ItemStack(l.item(), l.min() + r.nextInt(l.max() - l.min() + 1)), r);
                    break;
                }
            }
        }
        // Coins are limited to what Earn.rex still allows for this player.
        int coins = 1 + r.nextInt(3) + (kind.equals("nether") || kind.equals("end island") ? 2 : 0);
        // Asks Earn.rex for the coins' Rex worth and converts back by integer division: 3 coins
        // ask for 6, and a reply of 5 gives 5 / 2 = 2 coins.
        int allowed = Earn.rex(playerData, coins * COIN_VALUE) / COIN_VALUE;
        if (allowed > 0) putSomewhere(be, coin(allowed), r);
        // Ticket chances are 20% for End islands, 15% for the Nether and 8% everywhere else.
        float tc = kind.equals("end island") ? 0.20f : kind.equals("nether") ? 0.15f : 0.08f;
        // A ticket only when the roll succeeds and Earn.ticket allows one.
        if (r.nextFloat() < tc && Earn.ticket(playerData)) putSomewhere(be, ticket(1), r);
        // Nether and End chests also get 1–2 gold ingots or diamonds, chosen by a coin flip.
        if (kind.equals("nether") || kind.equals("end island"))
            putSomewhere(be, new ItemStack(r.nextBoolean() ? Items.GOLD_INGOT : Items.DIAMOND, 1 + r.nextInt(2)), r);
        // Marks the block entity changed so the filled contents are saved with the chunk.
        be.setChanged();
    }
}
