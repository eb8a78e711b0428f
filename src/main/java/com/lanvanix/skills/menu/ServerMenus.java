/*
 * Builds chest-style screens in which every slot acts as a button, and registers the /menu and /zs
 * commands that open the main one. open fills a ButtonContainer, locks it, and shows it through
 * ButtonMenu. A plain click reaches the menu's handler through removeItem, and a shift-click
 * reaches it through quickMoveStack. Each handler switches on the slot number and usually reopens
 * itself or another screen, which is how toggled state gets redrawn. The copper golem panel keeps
 * a per-player timestamp map so the chest-labelling button needs two clicks within a minute.
 */
package com.lanvanix.skills.menu;

import com.lanvanix.skills.NightVision;
import com.lanvanix.skills.Skill;
import com.lanvanix.skills.SkillManager;
import com.lanvanix.skills.SkillMath;
import com.lanvanix.skills.homes.HomeManager;
import com.lanvanix.skills.rank.RankManager;
import com.lanvanix.skills.rank.RankTitle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/** Chest-based menus: main skill menu, homes, ranks, name tag icons and the copper golem panel. */
public final class ServerMenus {
    private ServerMenus() {}

    /**
     * Must run during mod setup so the callback is in place before the command dispatcher is
     * built; both literals do the same thing and fail for non-player sources through
     * getPlayerOrException.
     */
    public static void init() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(Commands.literal("menu").executes(ctx -> {
                openMain(ctx.getSource().getPlayerOrException());
                return 1;
            }));
            dispatcher.register(Commands.literal("zs").executes(ctx -> {
                openMain(ctx.getSource().getPlayerOrException());
                return 1;
            }));
        });
    }

    // ---------- helpers ----------

    public static ItemStack button(Item item, net.minecraft.network.chat.Component name,
                                   List<net.minecraft.network.chat.Component> lore) {
        // Copies the name and every lore line before turning italics off, so the caller's
        // components are left unchanged and the text does not show in the default italic used for
        // custom names.
        ItemStack s = new ItemStack(item);
        s.set(DataComponents.CUSTOM_NAME, name.copy().withStyle(st -> st.withItalic(false)));
        List<net.minecraft.network.chat.Component> lines = new ArrayList<>();
        for (net.minecraft.network.chat.Component c : lore) lines.add(c.copy().withStyle(st -> st.withItalic(false)));
        s.set(DataComponents.LORE, new ItemLore(lines));
        return s;
    }

    /**
     * Shorthand for a plain literal text in one colour, used for every label in these menus.
     */
    public static net.minecraft.network.chat.MutableComponent t(String text, ChatFormatting color) {
        return net.minecraft.network.chat.Component.literal(text).withStyle(color);
    }

    /**
     * Unused slots are simply empty, so clicking them still reaches the handler but matches no
     * case.
     */
    private static ItemStack filler() {
        return ItemStack.EMPTY;
    }

    /** A display-only container: slot content is fixed, any click triggers the handler. */
    public static final class ButtonContainer extends SimpleContainer {
        /**
         * Receives the raw container slot index (0 to size-1); each menu maps that index to its
         * action.
         */
        final java.util.function.IntConsumer onClick;
        /**
         * Stays false while open() fills the slots, because setItem ignores writes once this is
         * true; after that it blocks placing and turns removals into clicks.
         */
        boolean locked = false;

        ButtonContainer(int size, java.util.function.IntConsumer onClick) {
            super(size);
            this.onClick = onClick;
        }

        /**
         * Writes through super directly, so it still works after locking and lets a caller swap a
         * displayed icon without reopening the screen.
         */
        public void put(int slot, ItemStack stack) {
            super.setItem(slot, stack);
        }

        /**
         * When locked, taking an item counts as pressing the button: the handler runs with the
         * slot, and an empty result leaves the icon in place and puts nothing on the cursor.
         */
        @Override
        public ItemStack removeItem(int slot, int amount) {
            if (locked) {
                onClick.accept(slot);
                return ItemStack.EMPTY;
            }
            return super.removeItem(slot, amount);
        }

        /**
         * Only blocks the removal; it does not call onClick, so clicks reach handlers solely
         * through removeItem and quickMoveStack.
         */
        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            if (locked) return ItemStack.EMPTY;
            return super.removeItemNoUpdate(slot);
        }

        /**
         * Ignored while locked, so the menu cannot overwrite the icons.
         */
        @Override
        public void setItem(int slot, ItemStack stack) {
            if (!locked) super.setItem(slot, stack);
        }

        /**
         * Refusing every item while locked keeps players from dropping their own items into button
         * slots.
         */
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return !locked;
        }
    }

    static final class ButtonMenu extends ChestMenu {
        ButtonMenu(MenuType<?> type, int id, Inventory inv, ButtonContainer c, int rows) {
            super(type, id, inv, c, rows);
        }

        /**
         * Shift-click path: indices below the container size are the chest grid and are sent to
         * the handler with the player's shift state held on (the game releases the sneak key while
         * a screen is open), while player-inventory indices are ignored; the empty result means
         * nothing is ever moved.
         */
        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            if (index < getContainer().getContainerSize() && getContainer() instanceof ButtonContainer bc) {
                boolean sneaking = player.isShiftKeyDown();
                player.setShiftKeyDown(true);
                bc.onClick.accept(index);
                player.setShiftKeyDown(sneaking);
            }
            return ItemStack.EMPTY;
        }
    }

    public static ButtonContainer open(ServerPlayer player, int rows, net.minecraft.network.chat.Component title,
                                       ItemStack[] items, java.util.function.IntConsumer onClick) {
        // The grid always has rows*9 slots, e.g. 27 for three rows and 54 for six.
        ButtonContainer c = new ButtonContainer(rows * 9, slot -> onClick.accept(slot));
        // Copies at most rows*9 entries, so extra array entries are dropped, and null entries
        // become filler.
        for (int i = 0; i < items.length && i < rows * 9; i++) {
            c.setItem(i, items[i] == null ? filler() : items[i]);
        }
        // Pads the rest with filler when the array is shorter than the grid; with a 27-item array
        // and 3 rows this loop does nothing.
        for (int i = items.length; i < rows * 9; i++) c.setItem(i, filler());
        // Locking has to come after the fill loops, because setItem drops every write once locked
        // is true.
        c.locked = true;
        // Any row count other than 4, 5 or 6 uses the 9x3 screen layout.
        MenuType<?> type = rows == 6 ? MenuType.GENERIC_9x6
                : rows == 5 ? MenuType.GENERIC_9x5
                : rows == 4 ? MenuType.GENERIC_9x4
                : MenuType.GENERIC_9x3;
        // The returned container is the same one the menu shows, so a caller can change icons
        // later with put.
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> new ButtonMenu(type, id, inv, c, rows), title));
        return c;
    }

    /**
     * Passing null as the player sends the sound to everyone nearby, including the clicking
     * player.
     */
    public static void click(ServerPlayer p) {
        p.level().playSound(null, p.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.4f, 1.6f);
    }

    // ---------- Copper Golem panel ----------

    // Chest labeling needs a second click within a minute to confirm.
    private static final java.util.Map<java.util.UUID, Long> GOLEM_SETUP_ASKED = new java.util.HashMap<>();

    /**
     * All golem state is read fresh from GolemSorter each time the panel is opened. The stored
     * flags are negative ("off", "notidy", "rusty"), so each boolean here is the inverse of isOn,
     * e.g. no "zs_golem_off" flag means sorting shows as ON.
     */
    public static void openGolem(ServerPlayer player, net.minecraft.world.entity.Entity golem) {
        var info = com.lanvanix.skills.storage.GolemSorter.info(golem);
        boolean working = !com.lanvanix.skills.storage.GolemSorter.isOn(golem, "zs_golem_off");
        boolean tidy = !com.lanvanix.skills.storage.GolemSorter.isOn(golem, "zs_golem_notidy");
        boolean shiny = !com.lanvanix.skills.storage.GolemSorter.isOn(golem, "zs_golem_rusty");

        StringBuilder cats = new StringBuilder();
        // Category names get only their first letter kept as is, e.g. "FOOD" becomes "Food", and
        // they are joined with ", ".
        for (var c : info.cats()) {
            if (cats.length() > 0) cats.append(", ");
            cats.append(c.name().charAt(0)).append(c.name().substring(1).toLowerCase());
        }

        // Three rows; slots left null here become filler in open.
        ItemStack[] items = new ItemStack[27];
        items[4] = button(Items.SPYGLASS, t("✦ Copper Golem", ChatFormatting.GOLD), java.util.List.of(
                t("Input chests: " + info.inputs(), ChatFormatting.WHITE),
                t("Labeled chests: " + info.labeled(), ChatFormatting.WHITE),
                t("Unlabeled chests: " + info.plain(), ChatFormatting.WHITE),
                t(cats.length() == 0 ? "No categories yet" : "Categories: " + cats, ChatFormatting.GRAY),
                t("Range: 16 blocks", ChatFormatting.DARK_GRAY)));

        items[10] = button(working ? Items.GLOWSTONE : Items.COAL,
                t("⚙ Sorting: " + (working ? "ON" : "OFF"), working ? ChatFormatting.GREEN : ChatFormatting.RED),
                java.util.List.of(t("Moves items from input chests", ChatFormatting.GRAY),
                        t("into the right labeled chests.", ChatFormatting.GRAY),
                        t("Click to turn " + (working ? "off" : "on"), ChatFormatting.YELLOW)));
        items[11] = button(Items.CHEST, t("✨ Tidy everything now", ChatFormatting.AQUA),
                java.util.List.of(t("Empties all input chests, moves every", ChatFormatting.GRAY),
                        t("misplaced item and sorts inside chests.", ChatFormatting.GRAY)));
        // A stored timestamp counts only while it is less than 60,000 ms old; older entries are
        // not removed here, they simply stop counting.
        boolean asked = GOLEM_SETUP_ASKED.containsKey(player.getUUID())
                && System.currentTimeMillis() - GOLEM_SETUP_ASKED.get(player.getUUID()) < 60_000;
        // The sign button's title turns red and asks for confirmation while asked is true.
        items[12] = button(Items.OAK_SIGN, t(asked ? "✎ Click again to confirm!" : "✎ Label unlabeled chests",
                        asked ? ChatFormatting.RED : ChatFormatting.LIGHT_PURPLE),
                java.util.List.of(t("Sorts the " + info.plain() + " chests without a sign", ChatFormatting.GRAY),
                        t("and the golem puts the signs up.", ChatFormatting.GRAY),
                        t("Other players' chests nearby count too!", ChatFormatting.YELLOW)));
        items[13] = button(Items.BOOKSHELF, t("↻ Re-sort all labeled chests", ChatFormatting.GOLD),
                java.util.List.of(t("Takes everything out of the labeled chests", ChatFormatting.GRAY),
                        t("and puts it back by the signs. Use this", ChatFormatting.GRAY),
                        t("after adding or renaming a sign.", ChatFormatting.GRAY)));
        items[14] = button(tidy ? Items.HOPPER : Items.COAL,
                t("▤ Sort inside chests: " + (tidy ? "ON" : "OFF"), tidy ? ChatFormatting.GREEN : ChatFormatting.RED),
                java.util.List.of(t("Stacks up and orders items", ChatFormatting.GRAY),
                        t("inside labeled chests every 2 s.", ChatFormatting.GRAY)));
        items[15] = button(shiny ? Items.HONEYCOMB : Items.COAL,
                t("✧ Never rust: " + (shiny ? "ON" : "OFF"), shiny ? ChatFormatting.GREEN : ChatFormatting.RED),
                java.util.List.of(t("Keeps the golem shiny and working", ChatFormatting.GRAY),
                        t("forever, no honeycomb needed.", ChatFormatting.GRAY)));
        boolean stay = com.lanvanix.skills.storage.GolemSorter.isStaying(golem);
        items[16] = button(stay ? Items.LEAD : Items.FEATHER,
                t("⚓ Stay in place: " + (stay ? "ON" : "OFF"), stay ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                java.util.List.of(t("ON: the golem stands still and only", ChatFormatting.GRAY),
                        t("uses the category system (recommended).", ChatFormatting.GRAY),
                        t("OFF: it also walks around like vanilla.", ChatFormatting.GRAY)));
        items[22] = button(Items.BARRIER, t("Close", ChatFormatting.WHITE), java.util.List.of());

        // The asked value is captured when the panel is built, so the confirm state belongs to the
        // panel the player is looking at.
        open(player, 3, net.minecraft.network.chat.Component.literal("Copper Golem"), items, slot -> {
            click(player);
            switch (slot) {
                case 10 -> {
                    // Toggles, then reopens so the button label and icon show the new state; slots
                    // 14, 15 and 16 follow the same pattern.
                    com.lanvanix.skills.storage.GolemSorter.toggle(golem, "zs_golem_off");
                    openGolem(player, golem);
                }
                case 11 -> {
                    // The message reads the array as [stacks sorted, misplaced fixed, chests
                    // reordered].
                    int[] r = com.lanvanix.skills.storage.GolemSorter.tidyAll(golem);
                    player.closeContainer();
                    player.sendSystemMessage(t("✨ Tidied! " + r[0] + " stacks sorted, " + r[1]
                            + " misplaced fixed, " + r[2] + " chests reordered.", ChatFormatting.LIGHT_PURPLE));
                }
                case 12 -> {
                    // The second click within the minute clears the timestamp, closes the screen
                    // and calls setupWith with true. The first click records the time, calls
                    // setupWith with false and reopens the panel so the button shows "Click again
                    // to confirm!".
                    if (asked) {
                        GOLEM_SETUP_ASKED.remove(player.getUUID());
                        player.closeContainer();
                        com.lanvanix.skills.storage.GolemSorter.setupWith(player, golem, true);
                    } else {
                        GOLEM_SETUP_ASKED.put(player.getUUID(), System.currentTimeMillis());
                        com.lanvanix.skills.storage.GolemSorter.setupWith(player, golem, false);
                        openGolem(player, golem);
                    }
                }
                case 13 -> {
                    // r[1] is the number of labeled chests; zero produces the "no labeled chests"
                    // message instead of the counts.
                    int[] r = com.lanvanix.skills.storage.GolemSorter.resortAll(golem);
                    player.closeContainer();
                    player.sendSystemMessage(t(r[1] == 0 ? "No labeled chests near this golem."
                            : "↻ Re-sorted " + r[0] + " stacks over " + r[1] + " labeled chests.", ChatFormatting.LIGHT_PURPLE));
                }
                case 14 -> {
                    com.lanvanix.skills.storage.GolemSorter.toggle(golem, "zs_golem_notidy");
                    openGolem(player, golem);
                }
                case 15 -> {
                    com.lanvanix.skills.storage.GolemSorter.toggle(golem, "zs_golem_rusty");
                    openGolem(player, golem);
                }
                case 16 -> {
                    com.lanvanix.skills.storage.GolemSorter.toggleStay(golem);
                    openGolem(player, golem);
                }
                case 22 -> player.closeContainer();
            }
        });
    }

    // ---------- main ----------

    private static net.minecraft.world.item.Item skillIcon(Skill s) {
        // A switch expression over the enum must cover every constant, so adding a Skill without a
        // case here stops compilation.
        return switch (s) {
            case MINING -> Items.IRON_PICKAXE;
            case WOODCUTTING -> Items.IRON_AXE;
            case DIGGING -> Items.IRON_SHOVEL;
            case FARMING -> Items.WHEAT;
            case FISHING -> Items.FISHING_ROD;
            case COOKING -> Items.COD;
            case COMBAT -> Items.DIAMOND_SWORD;
            case DEFENSE -> Items.SHIELD;
        };
    }

    /**
     * Expects progress from 0 to 1 and always draws 20 cells, e.g. 0.43 rounds 8.6 to 9 filled and
     * 11 empty cells.
     */
    private static String bar(float progress) {
        int filled = Math.round(progress * 20);
        return "█".repeat(filled) + "░".repeat(20 - filled);
    }

    /**
     * Also adds up all skill levels for the rank title, so the header must be built after the
     * skill loop.
     */
    public static void openMain(ServerPlayer player) {
        ItemStack[] items = new ItemStack[27];
        Skill[] skills = Skill.values();
        int total = 0;
        for (int i = 0; i < skills.length; i++) {
            Skill s = skills[i];
            int xp = SkillManager.getXp(player, s);
            int level = SkillMath.levelForXp(xp);
            total += level;
            List<net.minecraft.network.chat.Component> lore = new java.util.ArrayList<>();
            // Level 100 or higher shows a full bar instead of XP numbers.
            if (level >= 100) {
                lore.add(t(bar(1f) + "  MASTERED", ChatFormatting.GOLD));
            } else {
                // into is the XP earned past the start of the current level and need is the XP for
                // the whole level, e.g. into 150 and need 300 gives bar(0.5) with 10 filled cells
                // and "150/300 XP".
                int into = xp - SkillMath.totalXpForLevel(level);
                int need = SkillMath.xpToNext(level);
                lore.add(t(bar((float) into / need) + "  " + into + "/" + need + " XP", s.color));
            }
            lore.add(t(s.bonusText(level), ChatFormatting.GRAY));
            lore.add(t("How: " + s.howTo, ChatFormatting.DARK_GRAY));
            // The perk line only appears for skills that have one, with a tick once the level
            // reaches perkLevel and a cross before that.
            if (s.perkText() != null) {
                lore.add(t((level >= s.perkLevel() ? "✔ " : "✖ ") + s.perkText(),
                        level >= s.perkLevel() ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
            }
            ItemStack icon = button(skillIcon(s), t(s.displayName + "  Lv " + level, s.color), lore);
            // The stack size shows the level, clamped to 1..64, so level 0 still shows one item
            // and anything above 64 shows 64.
            icon.setCount(Math.max(1, Math.min(64, level)));
            // With eight skills, index 4 maps to slot 15, which leaves slot 14 empty between the
            // two groups.
            int slot = i < 4 ? 10 + i : 11 + i; // first four on slots 10-13, the rest on 15-18
            items[slot] = icon;
        }

        // The title and its colour come from the summed level, and the header shows that total
        // against 800.
        RankTitle title = RankTitle.forTotal(total);
        // slot 4: player name with rank title
        items[4] = button(Items.NETHER_STAR, t("★ " + player.getGameProfile().name() + "  [" + title.displayName + "]", title.color),
                java.util.List.of(t("Total level: " + total + " / 800", ChatFormatting.GRAY)));

        // bottom row
        items[19] = button(Items.LANTERN, t("⌂ Homes", ChatFormatting.LIGHT_PURPLE), java.util.List.of(t("Teleport to your homes", ChatFormatting.GRAY)));
        items[20] = button(Items.CHEST, t("✉ Bag", ChatFormatting.GOLD), java.util.List.of(t("Your 54-slot backpack", ChatFormatting.GRAY)));
        items[21] = button(Items.NETHER_STAR, t("✦ Starfall Wish", ChatFormatting.GOLD),
                java.util.List.of(t("Gacha: Seraphim, Ashbringer, Duskfall, Kitsune", ChatFormatting.GRAY)));
        items[22] = button(Items.GOLD_BLOCK, t("♛ Ranks", ChatFormatting.YELLOW), java.util.List.of(t("Who has the highest levels?", ChatFormatting.GRAY)));
        items[23] = button(Items.ARMOR_STAND, t("✿ Wardrobe", ChatFormatting.LIGHT_PURPLE), java.util.List.of(t("Wear your skins", ChatFormatting.GRAY)));
        boolean nv = NightVision.isOn(player);
        items[24] = button(nv ? Items.GLOWSTONE : Items.COAL,
                t("☀ Night Vision: " + (nv ? "ON" : "OFF"), nv ? ChatFormatting.YELLOW : ChatFormatting.GRAY),
                java.util.List.of(t("Click to switch", ChatFormatting.GRAY)));
        items[25] = button(Items.NAME_TAG,
                t(com.lanvanix.skills.rank.NameIcons.glyph(com.lanvanix.skills.rank.NameIcons.get(player)) + " Name tag icon", ChatFormatting.AQUA),
                java.util.List.of(t("Pick the icon in front of your name", ChatFormatting.GRAY)));

        // Only slots 19 to 25 do anything; the skill icons and the header just play the click
        // sound. Night vision reopens the menu after toggling so its label updates.
        open(player, 3, t("✿ Lanvanix Menu", ChatFormatting.DARK_PURPLE), items, slot -> {
            click(player);
            switch (slot) {
                case 19 -> openHomes(player);
                case 20 -> com.lanvanix.skills.bag.BagManager.open(player);
                case 21 -> com.lanvanix.skills.gacha.GachaMenus.openGacha(player);
                case 22 -> openRanks(player);
                case 23 -> com.lanvanix.skills.gacha.GachaMenus.openWardrobe(player);
                case 24 -> { NightVision.toggle(player); openMain(player); }
                case 25 -> openIcons(player);
            }
        });
    }

    // ---------- homes ----------

    public static void openHomes(ServerPlayer player) {
        // Copying into a TreeMap orders homes by name, so slot i matches names[i]; the handler
        // uses this list as it was when the menu opened.
        Map<String, GlobalPos> homes = new java.util.TreeMap<>(com.lanvanix.skills.homes.HomeManager.getHomes(player));
        ItemStack[] items = new ItemStack[27];
        List<String> names = new java.util.ArrayList<>(homes.keySet());
        // At most 18 homes are shown, filling the first two rows; the icon depends on the
        // dimension id, with any other dimension using a lantern.
        for (int i = 0; i < names.size() && i < 18; i++) {
            GlobalPos gp = homes.get(names.get(i));
            String dim = gp.dimension().identifier().toString();
            net.minecraft.world.item.Item icon = dim.equals("minecraft:the_nether") ? Items.NETHERRACK
                    : dim.equals("minecraft:the_end") ? Items.END_STONE : Items.LANTERN;
            net.minecraft.core.BlockPos p = gp.pos();
            items[i] = button(icon, t("⌂ " + names.get(i), ChatFormatting.LIGHT_PURPLE), java.util.List.of(
                    t(com.lanvanix.skills.homes.HomeManager.dimensionName(dim) + "  " + p.getX() + ", " + p.getY() + ", " + p.getZ(), ChatFormatting.GRAY),
                    t("Click: teleport (10 min cooldown)", ChatFormatting.GREEN),
                    t("Shift-click: walk there (compass)", ChatFormatting.AQUA)));
        }
        items[22] = button(Items.ARROW, t("← Back", ChatFormatting.WHITE), java.util.List.of());
        items[26] = button(Items.BOOK, t("How to add a home", ChatFormatting.YELLOW), java.util.List.of(
                t("Stand where you want and type", ChatFormatting.GRAY),
                t("/sethome <name>", ChatFormatting.AQUA),
                t("Delete with /delhome <name>", ChatFormatting.GRAY)));
        // The title shows the home count against 10.
        open(player, 3, t("⌂ Homes (" + homes.size() + "/10)", ChatFormatting.DARK_PURPLE), items, slot -> {
            click(player);
            if (slot == 22) { openMain(player); return; }
            // The slot must match a listed home. Sneaking at click time chooses the walking
            // compass, otherwise the player teleports; the screen is closed first in both cases.
            if (slot < names.size() && slot < 18) {
                player.closeContainer();
                if (player.isShiftKeyDown()) WalkCompass.start(player, names.get(slot));
                else HomeManager.teleport(player, names.get(slot));
            }
        });
    }

    // ---------- ranks ----------

    public static void openRanks(ServerPlayer player) {
        // Shows up to 45 entries in the top five rows of a six-row screen, leaving the bottom row
        // for the back button at 49. Each value array is indexed by Skill ordinal, so it needs one
        // level per skill in enum order.
        List<Map.Entry<String, int[]>> list = RankManager.sorted();
        ItemStack[] items = new ItemStack[54];
        for (int i = 0; i < list.size() && i < 45; i++) {
            int[] lv = list.get(i).getValue();
            int total = RankManager.total(lv);
            RankTitle title = RankTitle.forTotal(total);
            // Places 1 to 3 get distinct icons and gold names; everyone else gets paper.
            net.minecraft.world.item.Item icon = i == 0 ? Items.GOLD_BLOCK : i == 1 ? Items.IRON_BLOCK
                    : i == 2 ? Items.COPPER_INGOT : Items.PAPER;
            java.util.List<net.minecraft.network.chat.Component> lore = new java.util.ArrayList<>();
            lore.add(t(title.displayName + "  •  " + total + " total levels", title.color));
            for (Skill s : Skill.values()) {
                lore.add(t(s.displayName + ": Lv " + lv[s.ordinal()], ChatFormatting.GRAY));
            }
            ItemStack it = button(icon, t("#" + (i + 1) + "  " + list.get(i).getKey(),
                    i < 3 ? ChatFormatting.GOLD : ChatFormatting.WHITE), lore);
            items[i] = it;
        }
        items[49] = button(Items.ARROW, t("← Back", ChatFormatting.WHITE), java.util.List.of());
        // Only the back button responds, and it is the only slot that plays the click sound.
        open(player, 6, t("♛ Ranks", ChatFormatting.DARK_PURPLE), items, slot -> {
            if (slot == 49) { click(player); openMain(player); }
        });
    }

    // ---------- name tag icons ----------

    private static final net.minecraft.world.item.Item[] ICON_ITEMS = {
            Items.APPLE, Items.STICK, Items.WHEAT_SEEDS, Items.GOLD_NUGGET, Items.IRON_NUGGET,
            Items.SUGAR, Items.GOLD_INGOT, Items.BONE, Items.BLAZE_POWDER, Items.SNOWBALL,
            Items.RED_MUSHROOM, Items.DIAMOND, Items.NOTE_BLOCK, Items.IRON_SWORD, Items.COD, Items.RABBIT_FOOT
    };

    /**
     * Icon i is shown with ICON_ITEMS[i], so the two lists are matched by position.
     */
    public static void openIcons(ServerPlayer player) {
        ItemStack[] items = new ItemStack[27];
        String current = com.lanvanix.skills.rank.NameIcons.get(player);
        for (int i = 0; i < com.lanvanix.skills.rank.NameIcons.ICONS.size(); i++) {
            String icon = com.lanvanix.skills.rank.NameIcons.ICONS.get(i);
            ItemStack it = button(ICON_ITEMS[i],
                    t(com.lanvanix.skills.rank.NameIcons.glyph(icon) + " " + icon,
                            icon.equals(current) ? ChatFormatting.GREEN : ChatFormatting.WHITE),
                    java.util.List.of(t(icon.equals(current) ? "✔ Using this one" : "Click to use", ChatFormatting.GRAY)));
            // Icons 0 to 7 go to slots 1 to 8 and later ones start at slot 10, e.g. i=8 goes to
            // slot 10 and i=15 to slot 17, leaving slots 0 and 9 empty.
            items[i < 8 ? 1 + i : 10 + (i - 8)] = it;
        }
        items[22] = button(Items.ARROW, t("← Back", ChatFormatting.WHITE), java.util.List.of());
        open(player, 3, t("✦ Name tag icon", ChatFormatting.DARK_PURPLE), items, slot -> {
            click(player);
            if (slot == 22) { openMain(player); return; }
            // Reverses the layout above, e.g. slot 12 gives icon 10; slots 0, 9 and 18 or higher
            // give -1 and are ignored.
            int i = slot >= 1 && slot <= 8 ? slot - 1 : slot >= 10 && slot <= 17 ? 8 + slot - 10 : -1;
            if (i >= 0 && i < com.lanvanix.skills.rank.NameIcons.ICONS.size()) {
                // Saves the choice, then reopens the screen so the tick and green name move to the
                // new icon.
                com.lanvanix.skills.rank.NameIcons.set(player, com.lanvanix.skills.rank.NameIcons.ICONS.get(i));
                openIcons(player);
            }
        });
    }
}
