/*
 * Turns an open workstation menu into in-world interaction. When a crafting, enchanting, anvil or
 * smithing menu opens after a block right-click, a button or auto mode stores the menu kind,
 * block, facing and container id in static fields, then closes only the screen. Each client tick
 * checks that the player's menu is still the same one. It ends the mode on distance, on the
 * inventory key or on a non-container screen. Otherwise it casts the view ray against slot points
 * laid out above the block and turns a use-key press into the slot click or menu button the screen
 * would send. A HUD layer draws the auto-key toast, a help panel and, for crafting, a grid preview
 * read from the menu.
 */
package com.lanvanix.skills.client;

import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.client.ui.ClientSettings;
import com.lanvanix.skills.client.ui.GuiSettingsScreen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * "Interact in world" for workstations (crafting table, enchanting table, anvil,
 * smithing table). When a station's menu opens, a button (or auto mode) hides the
 * screen while keeping the container open. Then look at a slot on the block and
 * right-click it to PUT your held item in or TAKE what's there. Client-side only:
 * it sends ordinary slot-click packets through the game mode.
 */
public final class ImmersiveStations {
    private ImmersiveStations() {}

    /**
     * Selects the slot layout, labels and click mapping; the kind field below being null is what
     * means world mode is off.
     */
    enum Kind { CRAFT, ENCHANT, ANVIL, SMITH }

    /** Last block right-clicked by the local player, recorded by UseBlockCallback. */
    private static BlockPos lastBlock;
    /**
     * Facing captured when a station menu opens; start copies it into facing, so the slot
     * layout keeps the orientation from menu opening even when the player turns.
     */
    private static Direction openFacing = Direction.NORTH;

    /**
     * World-mode state set together by start; pos and facing are read only after active has
     * confirmed kind, so they may hold old values once kind is null.
     */
    private static Kind kind;
    private static BlockPos pos;
    private static Direction facing;
    /**
     * Id of the container the mode was started for; active compares it with the player's current
     * menu, and -1 means none has been recorded.
     */
    private static int containerId = -1;
    /**
     * Label of the aimed slot shown in the HUD panel, empty when nothing is aimed at; findTarget
     * rewrites it on every active tick.
     */
    private static String hover = "";
    /**
     * Index into the points list, or -1 when nothing is aimed at; act maps it to a menu slot per
     * kind, e.g. crafting index 4 (the centre cell) becomes menu slot 5.
     */
    private static int targetIndex = -1;

    /**
     * Registers the four hooks once: block-use recording and suppression, button injection on
     * container screens, the per-tick driver and the HUD layer.
     */
    public static void init() {
        // Record the right-clicked block, and block real block use while world mode is active.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Only clicks by the local client player are recorded or suppressed.
            if (player instanceof net.minecraft.client.player.LocalPlayer) {
                Minecraft mc = Minecraft.getInstance();
                // While world mode runs with no screen shown, a right-click on any block fails
                // here, so the block's own use does not happen; the use key itself is read in
                // tick.
                if (kind != null && active(mc) && currentScreen(mc) == null) {
                    return InteractionResult.FAIL;
                }
                // immutable() keeps the stored position from changing with the hit object; start
                // copies this into pos.
                lastBlock = hit.getBlockPos().immutable();
            }
            return InteractionResult.PASS;
        });
        // Runs after every screen init, so each new init of a station screen adds the buttons
        // again and, with auto on, starts world mode again.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof AbstractContainerScreen<?> cs)) return;
            LocalPlayer p = client.player;
            if (p == null) return;
            // A null kind means a non-station container such as a chest; docking below still
            // applies to those.
            Kind k = kindOf(cs.getMenu());
            // Optionally move the menu to the right edge of the screen.
            if (ClientSettings.flag("dock_side", false)) dock(cs, w);
            // Without a recorded block there is no position to lay slots on, so such menus get no
            // buttons and no auto start.
            if (k == null || lastBlock == null) return;
            // Captured before the buttons check, so the auto-only start below lays slots out
            // for this opening too.
            openFacing = p.getDirection();
            if (!ClientSettings.flag("station_buttons", true)) {
                if (ClientSettings.flag("immersive_auto", false)) {
                    // Without the buttons, auto mode still switches to world mode on the next tick.
                    client.execute(() -> start(k, cs));
                }
                return;
            }
            // The 124-wide main button sits 8 pixels from the right edge and 28 from the bottom;
            // the two 60-wide toggles sit side by side 24 pixels above it (60 + 4 + 60 = 124).
            int x = w - 132, y = h - 28;
            Button go = Button.builder(Component.literal("\u21f2 Interact in world"),
                        b -> start(k, cs))
                    .bounds(x, y, 124, 20).build();
            go.setTooltip(Tooltip.create(Component.literal(
                    "Hide this menu and use the real block: look at it and right-click.")));
            Screens.getWidgets(screen).add(go);

            // Read once here: clicking the toggle below changes the stored flag and label, but the
            // auto start at the end of this callback has already used this value.
            boolean auto = ClientSettings.flag("immersive_auto", false);
            Button autoB = Button.builder(Component.literal("Auto: " + (auto ? "ON" : "OFF")),
                            b -> {
                                // The label is re-read from settings after the toggle, so it shows
                                // the stored value rather than a local copy.
                                ClientSettings.toggleFlag("immersive_auto", false);
                                b.setMessage(Component.literal("Auto: "
                                        + (ClientSettings.flag("immersive_auto", false) ? "ON" : "OFF")));
                            })
                    .bounds(x, y - 24, 60, 20).build();
            autoB.setTooltip(Tooltip.create(Component.literal(
                    "Always open stations in interact-in-world mode.")));
            Screens.getWidgets(screen).add(autoB);

            boolean side = ClientSettings.flag("dock_side", false);
            Button sideB = Button.builder(Component.literal("Side: " + (side ? "ON" : "OFF")),
                            b -> {
                                // Docking is applied only during screen init, so the new setting
                                // shows when a menu next opens.
                                ClientSettings.toggleFlag("dock_side", false);
                                b.setMessage(Component.literal("Side: "
                                        + (ClientSettings.flag("dock_side", false) ? "ON" : "OFF")));
                            })
                    .bounds(x + 64, y - 24, 60, 20).build();
            sideB.setTooltip(Tooltip.create(Component.literal(
                    "Put menus on the right side of the screen (reopen to see it).")));
            Screens.getWidgets(screen).add(sideB);

            // Queued with execute, so start closes the screen after this init callback returns
            // instead of during it.
            if (auto) client.execute(() -> start(k, cs));
        });

        // Runs at tick start so this code reads the use and inventory key presses before the rest
        // of the client tick.
        ClientTickEvents.START_CLIENT_TICK.register(ImmersiveStations::tick);
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("ziellskills", "immersive"),
                (g, delta) -> hud(g));
    }

    /**
     * Subclasses of these menus match too; null means the menu is not a supported station.
     */
    private static Kind kindOf(AbstractContainerMenu m) {
        if (m instanceof CraftingMenu) return Kind.CRAFT;
        if (m instanceof EnchantmentMenu) return Kind.ENCHANT;
        if (m instanceof AnvilMenu) return Kind.ANVIL;
        if (m instanceof SmithingMenu) return Kind.SMITH;
        return null;
    }

    /** Close the screen but keep the container and remember the block. From here the camera works the block. */
    private static void start(Kind k, AbstractContainerScreen<?> cs) {
        // Callers only reach this with lastBlock set, and that last clicked block is taken as the
        // station's position.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        kind = k;
        pos = lastBlock;
        facing = openFacing;
        containerId = cs.getMenu().containerId;
        // The screen is cleared without closing the container, so player.containerMenu keeps this
        // id and active accepts it on the next tick.
        mc.gui.setScreen(null); // the server keeps the menu open for us
    }

    /**
     * Clears kind as a side effect when the menu no longer matches by id and kind, so tick, the
     * use callback and the HUD all see the mode end at the same call.
     */
    private static boolean active(Minecraft mc) {
        if (kind == null || mc.player == null) return false;
        AbstractContainerMenu m = mc.player.containerMenu;
        if (m == null || m.containerId != containerId || kindOf(m) != kind) {
            kind = null; // the menu was closed or replaced
            return false;
        }
        return true;
    }

    /**
     * Clearing kind before closing makes every later active call return false at once.
     */
    private static void stop(Minecraft mc) {
        kind = null;
        if (mc.player != null) mc.player.closeContainer();
    }

    // Toast shown after the auto key is pressed.
    private static long toastUntil;
    /**
     * toastUntil is a wall-clock deadline in milliseconds; hud draws the toast text while the
     * current time is below it.
     */
    private static String toast = "";

    /** Toggles auto mode on the station key and shows a toast with the new state. */
    private static void handleAutoKey(Minecraft mc) {
        // The key binding may be null, in which case the auto key is ignored.
        if (LanvanixSkillsClient.stationAutoKey == null) return;
        boolean pressed = false;
        while (LanvanixSkillsClient.stationAutoKey.consumeClick()) pressed = true;
        if (!pressed) return;
        ClientSettings.toggleFlag("immersive_auto", false);
        boolean on = ClientSettings.flag("immersive_auto", false);
        toast = "Stations Auto: " + (on ? "ON" : "OFF")
                + (on ? "" : "  (next right-click opens the normal menu)");
        toastUntil = System.currentTimeMillis() + 3500;
        if (!on && kind != null) stop(mc); // switching off also leaves world mode
    }

    // --- per-tick: pick the aimed point, act on right-click, auto-close ---
    private static void tick(Minecraft mc) {
        // Handled before the active check, so the auto key works outside world mode as well.
        handleAutoKey(mc);
        if (!active(mc)) return;
        LocalPlayer p = mc.player;
        // A container screen is open -> wait; any other screen ends world mode.
        if (currentScreen(mc) != null) {
            if (!(currentScreen(mc) instanceof AbstractContainerScreen)) stop(mc);
            return;
        }
        // 64.0 is a squared distance: the mode ends once the player's block position is more than
        // 8 blocks from the station.
        if (p.blockPosition().distSqr(pos) > 64.0) { stop(mc); return; }
        // The consumed inventory-key press closes the station container here instead of opening
        // the inventory.
        if (mc.options.keyInventory.consumeClick()) { stop(mc); return; }

        // Runs every active tick, so looking away clears targetIndex and the HUD label straight
        // away.
        findTarget(p);
        // Spark particles mark the aimed point.
        if (targetIndex >= 0 && p.tickCount % 3 == 0) {
            Vec3 at = targetPoint(targetIndex);
            p.level().addParticle(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.05, at.z, 0.0, 0.01, 0.0);
        }
        // Swallow use-key presses in this mode so they don't also use the block.
        boolean used = false;
        while (mc.options.keyUse.consumeClick()) used = true;
        if (!used) return;
        // Presses with nothing aimed at are still drained above, so they do nothing at all.
        if (targetIndex < 0) return;
        act(mc, p);
    }

    /** World positions of each clickable slot, laid out on top of the block relative to
     * the direction the player faced when the menu opened. */
    private static List<Vec3> points() {
        // Rebuilt from pos, facing and kind on every call; the order matches label and act: CRAFT
        // gives 10 points, ENCHANT 4, ANVIL 3 and SMITH 4.
        List<Vec3> out = new ArrayList<>();
        double cx = pos.getX() + 0.5, cz = pos.getZ() + 0.5, top = pos.getY() + 1.0;
        double fx = facing.getStepX(), fz = facing.getStepZ();       // forward, along the player's facing
        // r is forward turned a quarter turn to the player's right: facing north (0, -1) gives r =
        // (1, 0), east.
        double rx = -fz, rz = fx;                                     // sideways on the table
        switch (kind) {
            case CRAFT -> {
                for (int i = 0; i < 9; i++) {
                    // Cells are 0.27 apart and 0.02 above the top; facing north, cell 0 (row 0,
                    // col 0) lands at cx - 0.27, cz - 0.27, the far-left corner as the player sees
                    // it.
                    int row = i / 3, col = i % 3; // row 0 is the far edge
                    out.add(new Vec3(
                            cx + (col - 1) * 0.27 * rx + (1 - row) * 0.27 * fx, top + 0.02,
                            cz + (col - 1) * 0.27 * rz + (1 - row) * 0.27 * fz));
                }
                out.add(new Vec3(cx, top + 0.55, cz)); // result, floating above the centre
            }
            case ENCHANT -> {
                out.add(new Vec3(cx, top + 0.55, cz)); // item, above the centre
                // Each pair is a sideways offset and a height above the top; all three sit 0.35
                // back toward the player, so the middle option is highest with one on each side.
                double[][] spots = { {-0.85, 0.55}, {0.0, 1.05}, {0.85, 0.55} }; // the three enchant options in an arc
                for (double[] s : spots) out.add(new Vec3(
                        cx + s[0] * rx - 0.35 * fx, top + s[1] + 0.05, cz + s[0] * rz - 0.35 * fz));
            }
            case ANVIL -> {
                out.add(new Vec3(cx - 0.22 * rx, top + 0.02, cz - 0.22 * rz)); // left item
                out.add(new Vec3(cx + 0.22 * rx, top + 0.02, cz + 0.22 * rz)); // right item
                out.add(new Vec3(cx, top + 0.6, cz));  // result, floating
            }
            case SMITH -> {
                // Template, item and material in a row, result floating above the centre.
                for (int i = 0; i < 3; i++)
                    out.add(new Vec3(cx + (i - 1) * 0.28 * rx, top + 0.02, cz + (i - 1) * 0.28 * rz));
                out.add(new Vec3(cx, top + 0.6, cz));
            }
        }
        return out;
    }
    /**
     * Builds the whole list to fetch one point; the index must come from findTarget for the
     * current kind.
     */
    private static Vec3 targetPoint(int i) { return points().get(i); }

    /** Closest slot point along the view ray, within a tolerance. */
    private static void findTarget(LocalPlayer p) {
        // The view vector is a unit vector, so the dot product below gives distance along the ray.
        Vec3 eye = p.getEyePosition();
        Vec3 dir = p.getViewVector(1f);
        int best = -1;
        double bestD = Double.MAX_VALUE;
        List<Vec3> pts = points();
        for (int i = 0; i < pts.size(); i++) {
            Vec3 c = pts.get(i);
            Vec3 to = c.subtract(eye);
            double along = to.dot(dir); // distance along the view ray
            // Points behind the eye or more than 6 blocks along the ray are skipped.
            if (along < 0 || along > 6.0) continue;
            // Perpendicular distance: a point 3 blocks ahead and 0.1 off the ray gives along 3 and
            // miss 0.1, inside the 0.14 grid radius.
            double miss = to.subtract(dir.scale(along)).length(); // offset from the ray
            double radius = (kind == Kind.CRAFT && i < 9) ? 0.14 : 0.3; // grid points sit close together
            // Among points within their radius the nearest along the ray wins, so a floating
            // result in front hides a grid cell behind it.
            if (miss < radius && along < bestD) { bestD = along; best = i; }
        }
        targetIndex = best;
        hover = best < 0 ? "" : label(best);
    }

    /**
     * Text per index in points order; grid cells are named row-column from 1, so index 5 reads
     * Grid 2-3.
     */
    private static String label(int i) {
        return switch (kind) {
            case CRAFT -> i == 9 ? "Result: right-click to craft"
                    : "Grid " + (i / 3 + 1) + "-" + (i % 3 + 1) + ": right-click to put / take";
            case ENCHANT -> i == 0 ? "Item: right-click to put / take (lapis is added for you)"
                    : "Enchant option " + i + ": right-click";
            case ANVIL -> i == 2 ? "Result: right-click to take"
                    : (i == 0 ? "Left" : "Right") + " item: right-click to put / take";
            case SMITH -> i == 3 ? "Result: right-click to take"
                    : new String[]{"Template", "Item", "Material"}[i] + ": right-click to put / take";
        };
    }

    // --- actions, sent as the same slot clicks the menu screen would send ---
    private static void act(Minecraft mc, LocalPlayer p) {
        // SWAP with the selected hotbar index as the button acts like pressing that number key
        // over a slot, so putting and taking are one exchange between hand and slot.
        AbstractContainerMenu m = p.containerMenu;
        int selected = selectedSlot(p);
        switch (kind) {
            case CRAFT -> {
                // QUICK_MOVE on a result slot behaves like shift-clicking it and moves the output
                // into the inventory.
                if (targetIndex == 9) click(mc, m, 0, 0, "QUICK_MOVE"); // take the result
                else click(mc, m, 1 + targetIndex, selected, "SWAP"); // swap the held hotbar slot with the grid cell
            }
            case ENCHANT -> {
                if (targetIndex == 0) {
                    click(mc, m, 0, selected, "SWAP"); // item slot; lapis auto-added for convenience
                    addLapis(mc, m);
                } else {
                    // Option points 1 to 3 map to menu buttons 0 to 2.
                    button(mc, m.containerId, targetIndex - 1); // enchant option button
                }
            }
            case ANVIL -> {
                if (targetIndex == 2) click(mc, m, 2, 0, "QUICK_MOVE"); // take the result
                else click(mc, m, targetIndex, selected, "SWAP");
            }
            case SMITH -> {
                if (targetIndex == 3) click(mc, m, 3, 0, "QUICK_MOVE");
                else click(mc, m, targetIndex, selected, "SWAP");
            }
        }
        // The swing is only visual feedback; if no swing method can be called, nothing happens.
        swingHand(p);
    }

    // Swing the main hand through reflection: any method named "swing" whose first
    // parameter is the hand; the remaining arguments are filled in by anyValue.
    private static void swingHand(LocalPlayer p) {
        // Walks from the runtime class up to Object; the first swing overload that takes the hand
        // and whose other parameters anyValue can fill is invoked, and a call that throws moves on
        // to the next candidate.
        for (Class<?> c = p.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals("swing")) continue;
                Class<?>[] t = m.getParameterTypes();
                if (t.length == 0 || t[0] != net.minecraft.world.InteractionHand.class) continue;
                Object[] args = new Object[t.length];
                args[0] = net.minecraft.world.InteractionHand.MAIN_HAND;
                boolean ok = true;
                for (int i = 1; i < t.length; i++) {
                    args[i] = anyValue(t[i]);
                    if (args[i] == null) { ok = false; break; }
                }
                if (!ok) continue;
                try {
                    m.setAccessible(true);
                    m.invoke(p, args);
                    return;
                } catch (ReflectiveOperationException | RuntimeException ignored) {}
            }
        }
    }

    /** A usable value for the parameter type: true, the first enum constant, or a non-null
     *  static field of that type; null if none is found. */
    private static Object anyValue(Class<?> type) {
        if (type == boolean.class || type == Boolean.class) return Boolean.TRUE;
        if (type.isEnum()) return type.getEnumConstants()[0];
        // Only fields declared by the type itself are searched, not inherited ones.
        for (java.lang.reflect.Field f : type.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            if (!type.isAssignableFrom(f.getType())) continue;
            try {
                f.setAccessible(true);
                Object v = f.get(null);
                if (v != null) return v;
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        return null;
    }

    /**
     * Skips when slot 1 (the lapis slot) already holds anything; otherwise it quick-moves the
     * first lapis stack found from slot 2 onward and lets the menu place it.
     */
    private static void addLapis(Minecraft mc, AbstractContainerMenu m) {
        if (!m.getSlot(1).getItem().isEmpty()) return;
        for (int i = 2; i < m.slots.size(); i++) {
            ItemStack s = m.getSlot(i).getItem();
            if (s.is(net.minecraft.world.item.Items.LAPIS_LAZULI)) {
                click(mc, m, i, 0, "QUICK_MOVE");
                return;
            }
        }
    }

    /**
     * Cached after lookup; find repeats the search on each call while mouseClick is still null.
     */
    private static java.lang.reflect.Method mouseClick, buttonClick;
    private static Class<?> clickType;

    /**
     * Matches by signature instead of name: a public game-mode method taking three ints, an enum
     * and one more parameter is used as the slot click, and its enum as the click type; a two-int
     * method whose name contains button is the menu button. When several match, the last one
     * listed wins.
     */
    private static void find(Minecraft mc) {
        if (mouseClick != null || mc.gameMode == null) return;
        for (java.lang.reflect.Method mth : mc.gameMode.getClass().getMethods()) {
            Class<?>[] t = mth.getParameterTypes();
            if (t.length == 5 && t[0] == int.class && t[1] == int.class
                    && t[2] == int.class && t[3].isEnum()) {
                mouseClick = mth;
                clickType = t[3];
            }
            if (t.length == 2 && t[0] == int.class && t[1] == int.class
                    && mth.getName().toLowerCase().contains("button"))
                buttonClick = mth;
        }
        if (mouseClick == null) LanvanixSkills.LOGGER.warn("Lanvanix Skills: interact-in-world can't find the inventory click method");
    }

    /**
     * type names a constant of the discovered click-type enum, such as SWAP or QUICK_MOVE; a name
     * with no match sends nothing.
     */
    private static void click(Minecraft mc, AbstractContainerMenu m, int slot, int button, String type) {
        find(mc);
        if (mouseClick == null) return;
        try {
            Object t = null;
            for (Object c : clickType.getEnumConstants())
                if (((Enum<?>) c).name().equals(type)) t = c;
            if (t == null) return;
            // Argument order follows the matched signature: container id, slot, button, click
            // type, player.
            mouseClick.invoke(mc.gameMode, m.containerId, slot, button, t, mc.player);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: interact-in-world click failed: {}", e.toString());
        }
    }

    /**
     * id is the menu's button index; nothing is sent when no button method was found.
     */
    private static void button(Minecraft mc, int container, int id) {
        find(mc);
        if (buttonClick == null) return;
        try {
            buttonClick.invoke(mc.gameMode, container, id);
        } catch (ReflectiveOperationException | RuntimeException e) {
            LanvanixSkills.LOGGER.warn("Lanvanix Skills: interact-in-world button failed: {}", e.toString());
        }
    }

    // --- helpers ---
    private static Object currentScreen(Minecraft mc) {
        // Looks for a Screen-typed field named screen on the Minecraft instance, then on gui,
        // walking superclasses; the first readable one decides, and null means no screen is shown.
        for (Object holder : new Object[] { mc, mc.gui }) {
            for (Class<?> c = holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (!Screen.class.isAssignableFrom(f.getType())) continue;
                    if (!f.getName().equals("screen")) continue;
                    try {
                        f.setAccessible(true);
                        return f.get(holder);
                    } catch (ReflectiveOperationException | RuntimeException ignored) {}
                }
            }
        }
        return null;
    }

    /**
     * Tries a getSelectedSlot method, then a public selected field, and falls back to hotbar slot
     * 0.
     */
    private static int selectedSlot(LocalPlayer p) {
        Object inv = p.getInventory();
        try {
            java.lang.reflect.Method m = inv.getClass().getMethod("getSelectedSlot");
            return (int) m.invoke(inv);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        try {
            java.lang.reflect.Field f = inv.getClass().getField("selected");
            return f.getInt(inv);
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        return 0;
    }

    /** Slide the container screen onto the right edge of the screen (keeps its size). */
    private static void dock(AbstractContainerScreen<?> cs, int width) {
        // Leave the layout alone when Spatial GUI is installed.
        if (GuiSettingsScreen.spatialGuiInstalled()) return;
        try {
            java.lang.reflect.Field left = AbstractContainerScreen.class.getDeclaredField("leftPos");
            java.lang.reflect.Field w = AbstractContainerScreen.class.getDeclaredField("imageWidth");
            left.setAccessible(true);
            w.setAccessible(true);
            int iw = w.getInt(cs);
            // A 176-wide menu on a 427-wide screen gets left 427 - 176 - 8 = 243, and width 243 *
            // 2 + 176 = 662, so centring gives (662 - 176) / 2 = 243 again; the 4 minimum keeps
            // the menu on screen when it is wider than the space.
            int newLeft = Math.max(4, width - iw - 8);
            left.setInt(cs, newLeft);
            // Set the width so the screen's centred layout lands on newLeft.
            cs.width = newLeft * 2 + iw;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // A renamed field degrades to the centered layout instead of crashing.
        }
    }

    // --- HUD: auto-key toast and the world-mode panel ---
    private static void hud(GuiGraphicsExtractor g) {
        // Called every frame; the toast is drawn whether or not world mode is on.
        Minecraft mc = Minecraft.getInstance();
        if (System.currentTimeMillis() < toastUntil) {
            int tw = mc.font.width(toast);
            // The toast is centred horizontally, 70 pixels above the bottom.
            int tx = g.guiWidth() / 2 - tw / 2, ty = g.guiHeight() - 70;
            g.fill(tx - 6, ty - 4, tx + tw + 6, ty + 12, 0xAA_000000);
            g.text(mc.font, Component.literal(toast), tx, ty, 0xFFFFD27A, true);
        }
        if (!active(mc) || currentScreen(mc) != null) return; // real menu open -> its widgets own the layout
        // kind is non-null here, since active returned true.
        String title = switch (kind) {
            case CRAFT -> "\u2726 Crafting table";
            case ENCHANT -> "\u2726 Enchanting table";
            case ANVIL -> "\u2726 Anvil";
            case SMITH -> "\u2726 Smithing table";
        };
        String[] lines = {
            title,
            hover.isEmpty() ? "Look at the block and its floating items" : "\u25b6 " + hover,
            "Right-click: put / take with your held item",
            "E: close    G: Auto " + (ClientSettings.flag("immersive_auto", false) ? "ON" : "OFF") + " (switch)",
        };
        int w = 0;
        for (String l : lines) w = Math.max(w, mc.font.width(l));
        // The panel is as wide as its longest line, 16 pixels from the right edge, with 11 pixels
        // per line starting 30 above the vertical centre.
        int x = g.guiWidth() - w - 16, y = g.guiHeight() / 2 - 30;
        g.fill(x - 6, y - 6, x + w + 6, y + lines.length * 11 + 2, 0x88_000000);
        for (int i = 0; i < lines.length; i++) {
            // Title in gold, the aimed-slot line in cyan when something is aimed at, the rest
            // light grey.
            int color = i == 0 ? 0xFFFFD27A : (i == 1 && !hover.isEmpty() ? 0xFF8CF0FF : 0xFFE8E8E8);
            g.text(mc.font, Component.literal(lines[i]), x, y + i * 11, color, true);
        }
        // Crafting also gets a grid preview below the panel.
        if (kind == Kind.CRAFT) gridMirror(g, mc, x + w, y + lines.length * 11 + 12);
    }

    /** Little crafting-grid preview: the real grid + result, with the aimed slot lit up.
     *  Reads the server-synced menu, so it shows what is actually in there as you put stuff in. */
    private static void gridMirror(GuiGraphicsExtractor g, Minecraft mc, int rightEdge, int top) {
        // Uses the crafting layout that act also relies on: slot 0 is the result and slots 1 to 9
        // the grid; a menu with fewer than 10 slots draws nothing.
        AbstractContainerMenu m = mc.player.containerMenu;
        if (m == null || m.slots.size() < 10) return;
        int cell = 26, gap = 2, grid = cell * 3 + gap * 2;
        int result = cell * 1;
        // Grid is 26 * 3 + 2 * 2 = 82 wide, plus a 14-pixel arrow gap and a 26-pixel result cell,
        // giving 122 pixels right-aligned to rightEdge.
        int total = grid + 14 + result;
        int left = rightEdge - total;
        g.fill(left - 4, top - 4, rightEdge + 4, top + grid + 4, 0x88_000000);
        for (int i = 0; i < 9; i++) {
            int cx = left + (i % 3) * (cell + gap), cy = top + (i / 3) * (cell + gap);
            drawCell(g, mc, cx, cy, cell, m.getSlot(1 + i).getItem(), i == targetIndex);
        }
        // The result cell is centred on the grid's height: (82 - 26) / 2 = 28 pixels down.
        int rx = left + grid + 14, ry = top + (grid - cell) / 2;
        g.text(mc.font, Component.literal("\u2192"), left + grid + 3, ry + 9, 0xFFE8E8E8, true);
        drawCell(g, mc, rx, ry, cell, m.getSlot(0).getItem(), targetIndex == 9);
    }

    private static void drawCell(GuiGraphicsExtractor g, Minecraft mc, int x, int y, int size,
                                 ItemStack st, boolean aimed) {
        // Translucent background, highlighted when aimed at.
        int bg = aimed ? 0xCC4FB8D6 : (st.isEmpty() ? 0x66_000000 : 0xAA6B4A2E);
        g.fill(x, y, x + size, y + size, bg);
        if (st.isEmpty()) return;
        // The item is shown as the first four letters of its name.
        String n = st.getHoverName().getString();
        if (n.length() > 4) n = n.substring(0, 4);
        g.text(mc.font, Component.literal(n), x + 2, y + 3, 0xFFFFFFFF, true);
        // Counts are drawn only above one, along the bottom of the cell.
        if (st.getCount() > 1)
            g.text(mc.font, Component.literal("x" + st.getCount()), x + 2, y + size - 10, 0xFFFFD27A, true);
    }
}
