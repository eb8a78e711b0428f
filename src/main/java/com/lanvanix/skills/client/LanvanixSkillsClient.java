/*
 * Sets up the client side of the mod: it stores data the server pushes, binds keys, runs per-tick
 * handlers and adds pause-menu buttons. onInitializeClient starts the subsystems, then registers
 * receivers that save skill, home and rank data, plus a disconnect hook that wipes that data
 * again. Key mappings are kept in public static fields, and an end-of-tick handler drains their
 * clicks to open screens or send requests. Most features are gated on ClientGacha.online(); when
 * it is false, the open helpers post a local system message instead of opening a screen or sending
 * a request. The pause menu gets a row of icon buttons placed by slot index.
 */
package com.lanvanix.skills.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanvanix.skills.SkillSyncPayload;
import com.lanvanix.skills.client.avatar.AvatarClient;
import com.lanvanix.skills.client.avatar.AvatarLayer;
import com.lanvanix.skills.client.avatar.AvatarScreen;
import com.lanvanix.skills.client.cupid.CupidInput;
import com.lanvanix.skills.client.cupid.CupidWorld;
import com.lanvanix.skills.client.echo.EchoLayer;
import com.lanvanix.skills.client.echo.EchoWorld;
import com.lanvanix.skills.client.echo.HaloLayer;
import com.lanvanix.skills.client.gacha.ClientGacha;
import com.lanvanix.skills.client.gacha.GachaScreen;
import com.lanvanix.skills.client.gacha.GuideScreen;
import com.lanvanix.skills.client.kitsune.FoxfireLayer;
import com.lanvanix.skills.client.kitsune.KitsuneLayer;
import com.lanvanix.skills.client.map.ClientMapInfo;
import com.lanvanix.skills.client.map.MapMarks;
import com.lanvanix.skills.client.map.MapStore;
import com.lanvanix.skills.client.map.Minimap;
import com.lanvanix.skills.client.map.WaypointsScreen;
import com.lanvanix.skills.client.map.WorldMapScreen;
import com.lanvanix.skills.client.map.WorldWaypoints;
import com.lanvanix.skills.client.music.CdClient;
import com.lanvanix.skills.client.music.CdStudioScreen;
import com.lanvanix.skills.client.scythe.ScytheInput;
import com.lanvanix.skills.client.scythe.ScytheLayer;
import com.lanvanix.skills.client.social.FriendChatScreen;
import com.lanvanix.skills.client.social.FriendsScreen;
import com.lanvanix.skills.client.ui.CelestialEsc;
import com.lanvanix.skills.client.ui.CelestialHud;
import com.lanvanix.skills.client.ui.ClientSettings;
import com.lanvanix.skills.client.ui.ThemePacks;
import com.lanvanix.skills.homes.HomeActionPayload;
import com.lanvanix.skills.homes.HomesSyncPayload;
import com.lanvanix.skills.rank.RankSyncPayload;
import com.lanvanix.skills.world.MapInfoPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permissions;

public class LanvanixSkillsClient implements ClientModInitializer {

    /**
     * Default key codes passed to the KeyMapping constructors below; players can rebind them, and
     * the trailing comments name the feature each default serves.
     */
    private static final int KEY_G = 10;         // station auto-equip
    private static final int KEY_B = 5;          // adventurer bag
    private static final int KEY_H = 11;         // home GUI
    private static final int KEY_K = 14;         // skills
    private static final int KEY_N = 17;         // night vision
    private static final int KEY_M = 16;
    private static final int KEY_Y = 28;         // hide HUD
    private static final int KEY_U = 24;         // daily quests
    private static final int KEY_O = 18;         // battle pass
    private static final int KEY_I = 12;         // friend chat
    private static final int KEY_J = 13;         // gacha / wardrobe
    private static final int KEY_LBRACKET = 47;
    private static final int KEY_RBRACKET = 48;
    /**
     * One category shared by every mapping in this class, registered once when the class loads.
     */
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("ziellskills", "main"));

    private static boolean wasDead = false;
    /**
     * Assigned in onInitializeClient and polled by the tick handler, so they stay null until
     * client initialization has run.
     */
    public static KeyMapping openSkillsKey, openHomesKey, openBagKey, questsKey, stationAutoKey, nightVisionKey,
            mapKey, hideUiKey, waypointsKey, zoomInKey, zoomOutKey, gachaKey, passKey, friendChatKey;

    @Override
    public void onInitializeClient() {
        // Runs once when Fabric initializes the client; the receivers, keys and tick hooks below
        // are all registered from here.
        ClientSettings.load();
        ThemePacks.register();   // dynamic celestial background + theme resource packs
        Waypoint.register();
        Minimap.register();
        WorldWaypoints.register();
        HideUi.register();
        CelestialHud.register();
        ImmersiveStations.init();
        ClientGacha.init();
        ScytheInput.init();
        CupidInput.init();

        // Sync the client's skill data when the server pushes it.
        ClientPlayNetworking.registerGlobalReceiver(SkillSyncPayload.TYPE,
                (payload, context) -> ClientSkillData.set(payload.xp()));

        // Sync the client's "my homes" list (names/dims) for the home GUI.
        ClientPlayNetworking.registerGlobalReceiver(HomesSyncPayload.TYPE,
                (payload, context) -> ClientHomes.set(payload.homes()));

        // Map info (seed for slime chunks, other players) for the minimap and world map.
        ClientPlayNetworking.registerGlobalReceiver(MapInfoPayload.TYPE,
                (payload, context) -> ClientMapInfo.receive(payload.seed(), payload.players()));

        // Rank data sync; opens the rank screen when the server asks for it.
        ClientPlayNetworking.registerGlobalReceiver(RankSyncPayload.TYPE,
                (payload, context) -> {
                    // The data is stored on every packet, but the screen opens only when the open
                    // flag is set. The instanceof check avoids stacking a second RankScreen over
                    // one already showing, and the current screen becomes its parent.
                    RankScreen.receive(payload.data());
                    if (payload.open()) {
                        var mc = Minecraft.getInstance();
                        if (!(mc.gui.screen() instanceof RankScreen)) mc.gui.setScreen(new RankScreen(mc.gui.screen()));
                    }
                });

        // Wipe synced data on disconnect.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Clearing here means a later connection never shows the skills, homes or waypoints
            // cached from the previous session.
            ClientSkillData.clear();
            ClientHomes.clear();
            Waypoint.clear();
        });

        // Each registration returns the mapping, which is kept in a static field so the tick
        // handler below can poll it.
        openSkillsKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.open_skills", InputConstants.Type.KEYBOARD, KEY_K, CATEGORY));
        openHomesKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.open_homes", InputConstants.Type.KEYBOARD, KEY_H, CATEGORY));
        openBagKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.open_bag", InputConstants.Type.KEYBOARD, KEY_B, CATEGORY));
        stationAutoKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.station_auto", InputConstants.Type.KEYBOARD, KEY_G, CATEGORY));
        nightVisionKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.night_vision", InputConstants.Type.KEYBOARD, KEY_N, CATEGORY));
        hideUiKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.hide_ui", InputConstants.Type.KEYBOARD, KEY_Y, CATEGORY));
        gachaKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.gacha", InputConstants.Type.KEYBOARD, KEY_J, CATEGORY));
        questsKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.quests", InputConstants.Type.KEYBOARD, KEY_U, CATEGORY));
        passKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.pass", InputConstants.Type.KEYBOARD, KEY_O, CATEGORY));
        friendChatKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.friend_chat", InputConstants.Type.KEYBOARD, KEY_I, CATEGORY));
        mapKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.map", InputConstants.Type.KEYBOARD, KEY_M, CATEGORY));
        waypointsKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.waypoints", InputConstants.Type.KEYBOARD, -1, CATEGORY));   // unbound by default
        zoomInKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.zoom_in", InputConstants.Type.KEYBOARD, KEY_RBRACKET, CATEGORY));
        zoomOutKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.ziellskills.zoom_out", InputConstants.Type.KEYBOARD, KEY_LBRACKET, CATEGORY));

        CdClient.init();
        AvatarClient.init();

        // The mod's player layers: wings, HD avatar, Echo bow, halo, scythe, kitsune ears/tails, foxfire.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            if (!(renderer instanceof AvatarRenderer<?> r)) return;
            helper.register(new AngelWingsLayer(r));
            helper.register(new AvatarLayer(r));
            helper.register(new EchoLayer(r));
            helper.register(new HaloLayer(r));
            helper.register(new ScytheLayer(r));
            helper.register(new KitsuneLayer(r));
            helper.register(new FoxfireLayer(r));
        });

        // Theme packs check their state every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(ThemePacks::tickCheck);
        // Periodic cleanup of stale per-client overlays (echoes, etc.). Runs every 5s while in-world.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // A null level means the client is not in a world (for example the title screen), so
            // there is nothing to clean.
            if (client.level == null) return;
            // Keyed on world game time, so cleanup runs on ticks whose time is a multiple of 100:
            // time 12300 runs it, 12301 skips it.
            if (client.level.getGameTime() % 100L != 0L) return;   // every 5s at 20 tps
            EchoWorld.cleanup();
            CupidWorld.cleanup();
        });

        // Open-screen keybinds (consumeClick fires on key press while in-world).
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Each while loop drains all queued presses, so presses made while a screen is open
            // are consumed and dropped rather than replayed later. Skills and Homes get a null
            // parent, so closing them returns straight to the game.
            while (openSkillsKey.consumeClick()) { if (client.player != null && client.gui.screen() == null) client.gui.setScreen(new SkillsScreen(null)); }
            while (gachaKey.consumeClick()) { if (client.player != null && client.gui.screen() == null) openGacha(null); } // J = gacha
            // The only binding without a player check, so hide-UI toggles whenever no screen is
            // open.
            while (hideUiKey.consumeClick()) { if (client.gui.screen() == null) HideUi.toggle(); }                        // Y = hide UI
            while (nightVisionKey.consumeClick()) { if (client.player != null && client.gui.screen() == null) sendAction("nv:toggle"); } // N = night vision
            while (passKey.consumeClick()) { if (client.player != null && client.gui.screen() == null) openPass(); }      // O = battle pass
            while (friendChatKey.consumeClick()) { if (client.player != null && client.gui.screen() == null) openFriendChat(); } // I = friend chat
            while (questsKey.consumeClick()) { if (client.player != null && client.gui.screen() == null) openQuests(); } // U = daily quests
            while (openBagKey.consumeClick()) { if (client.player != null && client.gui.screen() == null) openBag(); }
            // Homes opens locally; its list comes from the HomesSyncPayload data stored by
            // ClientHomes.
            while (openHomesKey.consumeClick()) { if (client.player != null && client.gui.screen() == null) client.gui.setScreen(new HomesScreen(null)); }
            while (mapKey.consumeClick()) { if (client.player != null && client.gui.screen() == null) client.gui.setScreen(new WorldMapScreen()); }
            while (waypointsKey.consumeClick()) { if (client.player != null && client.gui.screen() == null) client.gui.setScreen(new WaypointsScreen(null)); }
            while (zoomInKey.consumeClick()) ClientSettings.zoomMinimap(-1);
            while (zoomOutKey.consumeClick()) ClientSettings.zoomMinimap(1);
            // The map scans the terrain around the player as it moves.
            if (client.level != null) MapStore.tick(client.level.getGameTime());
            // The moment the player dies, the map gets its death point there (Map settings: Death points).
            boolean dead = client.player != null && client.player.isDeadOrDying();
            if (dead && !wasDead && ClientSettings.flag("deathpoint", true)) {
                MapMarks.addDeath(client.level.dimension().identifier().toString(),
                        client.player.getBlockX(), client.player.getBlockY(), client.player.getBlockZ());
            }
            wasDead = dead;
        });

        // Pause menu: a row of icon buttons along the top edge, each its own button
        // (own hover/tooltip).
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // AFTER_INIT fires for every screen, so all others return here without changes.
            if (!(screen instanceof PauseScreen)) return;
            addIconButton(screen, 0, "\ue006", "Profile, title & GUI settings", () -> Minecraft.getInstance().gui.setScreen(new ProfileScreen(screen)));
            addIconButton(screen, 1, "\u2726", "Starfall Wish & Wardrobe (J)", () -> openGacha(screen));
            addIconButton(screen, 2, "\u2694", "Daily Quests (U)", LanvanixSkillsClient::openQuests);
            addIconButton(screen, 3, "\u2727", "Battle Pass (O)", LanvanixSkillsClient::openPass);
            addIconButton(screen, 4, "?", "New Player Guide", () -> Minecraft.getInstance().gui.setScreen(new GuideScreen(screen)));
            addIconButton(screen, 5, "\u2665", "Friends", () -> openFriends(screen));
            // Registered on this screen instance only, so the extra drawing applies just to this
            // pause menu.
            ScreenEvents.afterExtract(screen).register((sc, g, mx, my, pt) -> CelestialEsc.draw(sc, g));
            // Slots 6 to 8 depend on state: online non-op puts CD Studio at 6 and Avatar at 7;
            // online op puts Blueprints at 7 and Avatar at 8; offline op shows only Blueprints at
            // 7, leaving slot 6 empty.
            if (ClientGacha.online()) addIconButton(screen, 6, "\u266a", "CD Studio", () -> Minecraft.getInstance().gui.setScreen(new CdStudioScreen(screen)));
            if (isOp()) addIconButton(screen, 7, "\u25a3", "Blueprints (OP)", () -> Minecraft.getInstance().gui.setScreen(new BlueprintScreen(screen)));
            if (ClientGacha.online()) addIconButton(screen, isOp() ? 8 : 7, "\u263a", "HD Avatar (Premium Pass)", () -> Minecraft.getInstance().gui.setScreen(new AvatarScreen(screen)));
        });

    }

    /**
     * True only when a player exists and holds gamemaster permission. It is read at menu init, so
     * a permission change shows on the next opening.
     */
    private static boolean isOp() {
        var mc = Minecraft.getInstance();
        return mc.player != null && mc.player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * Shared by the J key (null parent) and the pause button (pause screen as parent). The screen
     * opens first, then a sync request is sent through ClientGacha.
     */
    private static void openGacha(Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientGacha.online()) {
            if (mc.player != null) mc.player.sendSystemMessage(Component.literal("\u2726 This server doesn't have Starfall Wish yet (needs Lanvanix Skills v58)."));
            return;
        }
        mc.gui.setScreen(new GachaScreen(parent, "gacha"));
        ClientGacha.send("sync");
    }

    /** Friends GUI. */
    private static void openFriends(Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientGacha.online()) {
            if (mc.player != null) mc.player.sendSystemMessage(Component.literal("\u2665 This server doesn't have Friends yet."));
            return;
        }
        mc.gui.setScreen(new FriendsScreen(parent));
    }

    /** I: friend DM chat. */
    private static void openFriendChat() {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientGacha.online()) {
            if (mc.player != null) mc.player.sendSystemMessage(Component.literal("\u2709 This server doesn't have Friends yet."));
            return;
        }
        // Opened with both constructor arguments null and no parent, so closing returns to the
        // game.
        mc.gui.setScreen(new FriendChatScreen(null, null));
    }

    /** U: asks the server to open Daily Quests. */
    private static void openQuests() {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientGacha.online()) {
            if (mc.player != null) mc.player.sendSystemMessage(Component.literal("\u2694 This server doesn't have Guild quests yet."));
            return;
        }
        // Nothing opens locally; the client only sends the request string, and what is shown is
        // left to the server.
        ClientGacha.send("guild:open:quests");
    }

    /** O: asks the server to open the Battle Pass. */
    private static void openPass() {
        Minecraft mc = Minecraft.getInstance();
        if (!ClientGacha.online()) {
            if (mc.player != null) mc.player.sendSystemMessage(Component.literal("\u2727 This server doesn't have the Battle Pass yet."));
            return;
        }
        ClientGacha.send("bp:open");
    }

    /** Asks the server to open the adventurer bag. */
    private static void openBag() {
        // Unlike the other helpers, this one is not gated on ClientGacha.online(). The canSend
        // check in sendAction is its only guard, so an unsupported server gets nothing and the
        // player sees no message.
        sendAction("bag:open");
    }

    /** Send a generic home-action to the server, if it accepts them. */
    public static void sendAction(String action) {
        // canSend is true only when the server has registered a receiver for this payload type.
        // Otherwise the action is silently dropped.
        if (ClientPlayNetworking.canSend(HomeActionPayload.TYPE)) {
            ClientPlayNetworking.send(new HomeActionPayload(action));
        }
    }

    /** A pause-menu icon button with a tooltip + distinct handler, placed along the top edge. */
    private static void addIconButton(Screen screen, int index, String icon, String tip, Runnable action) {
        // Buttons are 20 pixels square at a 24-pixel stride, leaving 4-pixel gaps: index 0 sits at
        // x 6 and index 8 at x 198, all at y 6.
        Button b = Button.builder(Component.literal(icon), btn -> action.run()).bounds(6 + index * 24, 6, 20, 20).build();
        b.setTooltip(Tooltip.create(Component.literal(tip)));
        // Added through Fabric's Screens helper into the screen's widget list, so the button
        // renders and takes clicks alongside the vanilla pause buttons.
        Screens.getWidgets(screen).add(b);
    }
}
