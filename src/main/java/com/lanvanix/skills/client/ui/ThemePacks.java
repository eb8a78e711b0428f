/*
 * Registers the mod's theme GUI packs as built-in resource packs, then keeps the game's
 * selected-pack list in line with the chosen theme. register() runs once to add the packs and hook
 * server join and leave, which call requestCheck. tickCheck then runs every tick: it counts down
 * delay, waits out loading overlays and the first title-screen ticks, and does one check.
 * applyIfChanged is a separate path for explicit theme switches, flagged by markChanged. Both
 * paths end in apply. apply keeps every non-ziellskills pack in its order and appends the wanted
 * ids. The static fields pending, delay, checked and titleTicks are shared between these calls.
 */
package com.lanvanix.skills.client.ui;

import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.client.gacha.ClientGacha;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Registers the mod's built-in GUI theme resource packs and keeps the chosen
 * theme's pack (plus its optional overlay pack) selected while the Lanvanix look
 * is active, removing them again when it is not.
 * <p>
 * Packs are only re-selected by id. After a connection change the selection is
 * checked on each tick until one check has completed.
 */
public final class ThemePacks {
    private ThemePacks() {}

    /** Whether a new theme should be applied. Consumed by {@link #applyIfChanged}. */
    private static boolean pending = false;

    /** The player just changed theme: apply it on the next {@link #applyIfChanged} call. */
    public static void markChanged() {
        // Several calls before the next applyIfChanged collapse into a single apply, because the
        // flag is only a boolean.
        pending = true;
    }

    /** Register all theme resource packs and the connection listeners. */
    public static void register() {
        // If the container is absent no pack is registered, but the connection listeners below are
        // still added.
        FabricLoader.getInstance().getModContainer("ziellskills").ifPresent(mod -> {
            // Register every theme in flat and shaped form, so a change made in
            // settings still has its pack available to switch to.
            Set<String> done = new HashSet<>();
            for (Theme t : Theme.values()) {
                for (boolean shaped : new boolean[] {false, true}) {
                    // Two themes that share a packId yield the same name; add returns false for
                    // the second, so the first theme's display label is the one registered.
                    if (done.add(packName(t, shaped))) {
                        // Celestial themes are all labelled "Celestial" rather than by their own
                        // displayName.
                        ResourceLoader.registerBuiltinPack(
                                Identifier.fromNamespaceAndPath("ziellskills", packName(t, shaped)),
                                mod,
                                Component.literal("Lanvanix " + (t.celestial() ? "Celestial" : t.displayName)
                                        + " GUI" + (shaped ? " (Shaped)" : "")),
                                PackActivationType.NORMAL);
                    }
                }
            }
            // Optional overlay packs, each registered once.
            for (Theme t : Theme.values()) {
                String o = t.overlayPack();
                // Overlay names go into the same set as the theme pack names, so an overlay named
                // like an already registered pack is skipped.
                if (o != null && done.add(o)) {
                    ResourceLoader.registerBuiltinPack(
                            Identifier.fromNamespaceAndPath("ziellskills", o),
                            mod,
                            Component.literal("Lanvanix " + t.displayName + " colours"),
                            PackActivationType.NORMAL);
                }
            }
        });
        // Re-check the theme pack after joining a server.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.register(
                (h, s, c) -> requestCheck(40));
        // Re-check the theme pack after leaving a server.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.register(
                (h, c) -> requestCheck(10));
    }

    /** Remaining ticks before the next check runs. */
    private static int delay = 0;

    /** Schedule a pack re-check a few ticks from now (let repository changes land). */
    public static void requestCheck(int ticks) {
        // Clearing checked re-arms tickCheck, and zeroing titleTicks restarts the title-screen
        // wait. With requestCheck(40) after a join, 40 tick calls only count down and the 41st may
        // check.
        checked = false;
        titleTicks = 0;
        delay = ticks;
    }

    /** True when the Lanvanix look applies: always unless it is limited to Lanvanix,
     *  then only in a live session with the gacha service online. */
    public static boolean lookActive() {
        if (!ClientSettings.lanvanixOnly()) {
            return true; // not limited to Lanvanix
        }
        Minecraft mc = Minecraft.getInstance();
        // On the title screen player and level are null, so Lanvanix-only mode turns the look off
        // there.
        return mc.player != null && mc.level != null && ClientGacha.online();
    }

    /**
     * Whether the Lanvanix pack ought to be selected right now: theme packs are
     * enabled in the settings and the Lanvanix look is active.
     */
    private static boolean wanted() {
        // An unset "theme_packs" flag counts as on.
        return ClientSettings.flag("theme_packs", true) && lookActive();
    }

    /**
     * Starts false with delay 0, so one check runs at startup. Once set, tickCheck does nothing
     * until requestCheck clears it.
     */
    private static boolean checked = false;
    /**
     * Counts title-screen ticks that reach the menu wait; only requestCheck resets it.
     */
    private static int titleTicks = 0;

    /**
     * Once the game can take it, make sure the theme packs are selected as
     * wanted. Runs each tick until one check has completed.
     */
    public static void tickCheck(Minecraft mc) {
        if (checked) {
            return;
        }
        // delay is decremented only while checked is false, so the countdown pauses nowhere else.
        if (delay > 0) {
            delay--;
            return;
        }
        // Nothing to enforce when neither the theme lock nor the Lanvanix-only
        // mode is on.
        if (!ClientSettings.flag("theme_lock", true) && !ClientSettings.lanvanixOnly()) {
            // Setting checked here means turning either option on later has no effect until
            // another requestCheck.
            checked = true;
            return;
        }
        // Counts as the menu only when no world is loaded and some screen is shown.
        boolean menu = mc.level == null && mc.gui.screen() != null;
        if (!menu && mc.player == null) {
            // In a world without a player yet: checked stays false, so the same check is retried
            // next tick.
            return;
        }
        // Never fight the client's own loading.
        if (loading(mc)) {
            return;
        }
        // On the menu, allow a short delay so the pack repository is ready.
        if (menu && ++titleTicks < 20) {
            return;
        }
        // Marked done before applying, so a failing switch is not retried every tick.
        checked = true;
        if (!wanted()) {
            // Not wanted: drop any Lanvanix pack that is still selected.
            if (anyLanvanixPack()) {
                // With wanted() false, apply strips every ziellskills pack. It returns early and
                // changes nothing if the theme's own pack id cannot be found.
                apply(ClientSettings.theme());
            }
            return;
        }
        // Re-select the theme's packs when the selected Lanvanix packs differ from
        // the wanted set; they are removed and appended so they come last.
        if (!isApplied(ClientSettings.theme())) {
            LanvanixSkills.LOGGER.info("Lanvanix Skills: theme pack was not active, switching it back on ({})",
                    ClientSettings.theme().displayName);
            apply(ClientSettings.theme());
        }
    }

    /** True while an overlay such as the loading screen is shown. The accessor
     *  is looked up by reflection under either of two names, on the client and
     *  on its GUI. */
    private static boolean loading(Minecraft mc) {
        // mc.gui may be null and is then skipped. For each owner the first accessor that resolves
        // decides the answer.
        for (Object owner : new Object[] {mc, mc.gui}) {
            if (owner == null) continue;
            for (String name : new String[] {"getOverlay", "overlay"}) {
                try {
                    java.lang.reflect.Method m = owner.getClass().getMethod(name);
                    // getMethod only finds public methods, so an accessor that is not public falls
                    // through to the next name.
                    if (m.getParameterCount() != 0) continue;
                    return m.invoke(owner) != null;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Not present under this name: try the next.
                }
            }
        }
        // No accessor found under any name means loading is treated as not in progress, so the
        // check goes ahead.
        return false;
    }

    /** True if any ziellskills pack is selected. */
    private static boolean anyLanvanixPack() {
        try {
            for (Pack p : Minecraft.getInstance().getResourcePackRepository().getSelectedPacks()) {
                // A substring match, so any id containing "ziellskills" anywhere counts, whatever
                // its namespace or prefix.
                if (p.getId().contains("ziellskills")) return true;
            }
        } catch (Exception ignored) {
            // Repository unavailable: treat as none selected.
        }
        return false;
    }

    /** True when the selected ziellskills packs are exactly the wanted set: the
     *  theme (shaped or not) first, and its overlay, if it has one, second. */
    private static boolean isApplied(Theme t) {
        try {
            PackRepository repo = Minecraft.getInstance().getResourcePackRepository();
            List<String> want = wantedIds(repo, t);
            // A null list means the theme pack id is not in the repository. Reporting it as
            // applied keeps tickCheck from calling apply.
            if (want == null) return true; // nothing to apply
            List<String> have = new java.util.ArrayList<>();
            for (Pack p : repo.getSelectedPacks()) {
                if (p.getId().contains("ziellskills")) {
                    have.add(p.getId());
                }
            }
            // List equality is order-sensitive: [overlay, theme] differs from [theme, overlay].
            // Any extra ziellskills pack also makes the lists differ.
            return have.equals(want);
        } catch (Exception e) {
            return true; // assume applied rather than churn packs
        }
    }

    /** The ids the repository must hold, ordered: theme first, overlay second. */
    private static List<String> wantedIds(PackRepository repo, Theme t) {
        // Without the theme pack the overlay alone is never wanted.
        String target = targetId(repo, t);
        if (target == null) return null;
        List<String> out = new java.util.ArrayList<>();
        out.add(target);
        String o = t.overlayPack();
        if (o != null) {
            // An overlay missing from the repository is left out, and the list holds only the
            // theme id.
            String oid = find(repo, o);
            if (oid != null) out.add(oid);
        }
        return out;
    }

    private static String find(PackRepository repo, String name) {
        // Tries the two namespaced spellings before the bare name; the first one the repository
        // knows is returned.
        for (String c : new String[] {"ziellskills:" + name, "ziellskills/" + name, name}) {
            if (repo.getPack(c) != null) return c;
        }
        return null;
    }

    /**
     * The pack name of a theme's GUI pack, with the shaped suffix when the
     * shaped variant is asked for.
     */
    public static String packName(Theme t, boolean shaped) {
        // Shaped and flat variants are distinct packs, named "<packId>_shaped" and "<packId>".
        return t.packId() + (shaped ? "_shaped" : "");
    }

    private static String targetId(PackRepository repo, Theme t) {
        // The "shaped" setting defaults to the flat variant.
        String name = packName(t, ClientSettings.flag("shaped", false));
        for (String cand : new String[] {"ziellskills:" + name, "ziellskills/" + name, name}) {
            if (repo.getPack(cand) != null) return cand;
        }
        return null;
    }

    /** Apply whatever theme is now chosen, if a change is waiting. Safe to call
     *  every tick; a no-op until {@link #markChanged} flags one. */
    public static void applyIfChanged() {
        if (!pending) return;
        // Cleared before apply, so a switch that fails is not repeated on the next call.
        pending = false;
        apply(ClientSettings.theme());
    }

    /**
     * Put the chosen theme's packs after all other selected packs while they are
     * wanted, otherwise remove every ziellskills pack from the selection.
     */
    private static boolean apply(Theme t) {
        try {
            Minecraft mc = Minecraft.getInstance();
            PackRepository repo = mc.getResourcePackRepository();
            List<String> want = wantedIds(repo, t);
            if (want == null) return false; // theme pack not found

            // Start from everything except ziellskills packs, so other mods' packs
            // are untouched, then append ours so the theme is last and wins.
            List<String> ids = new java.util.ArrayList<>();
            // Other packs keep their relative order; only ziellskills ids are filtered out.
            for (Pack p : repo.getSelectedPacks()) {
                String id = p.getId();
                if (!id.contains("ziellskills")) ids.add(id);
            }
            // wanted() is read here rather than passed in. The same method therefore both adds the
            // theme packs and, when the look is off, leaves only non-Lanvanix packs.
            if (wanted()) {
                ids.addAll(want);
            }
            repo.setSelected(ids);
            // Pushes the new selection from the repository into the game options; without it the
            // change is not carried into the options.
            mc.options.updateResourcePacks(repo);
            return true;
        } catch (Exception e) {
            // Any exception from the repository or options ends here and reports false.
            LanvanixSkills.LOGGER.warn("Could not switch theme pack", e);
            return false;
        }
    }
}
