// Stand-in for the host (Fabric Loader + the game): the start and its console.
// Does the host's part and no more: reads fabric.mod.json, calls the `main` entrypoints (the mixins
// are already applied by KnotClassLoader), creates the integrated server, which fires
// CommandRegistrationCallback, fires SERVER_STARTING/STARTED, then runs typed console lines (see
// README) and prints what each player receives until end of input, then stops the server.
// Tests drive the same console through start(...) and run(...).
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.item.v1.DefaultItemComponentEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Launcher {
    private static boolean modsInitialized;
    public final MinecraftServer server;
    /** The client, once a player joined with "client". */
    private Minecraft client;
    private static boolean clientInitialized;
    private final List<String> out = new ArrayList<>();
    private boolean echo;

    private Launcher(MinecraftServer server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        Launcher l = start(Path.of(args.length > 0 ? args[0] : "run"));
        l.echo = true;
        l.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            l.run(line);
        }
        l.stop();
        l.flush();
    }

    /** Boots the game and the mod with gameDir as the game folder (world in gameDir/world, config in gameDir/config). */
    public static Launcher start(Path gameDir) throws Exception {
        FabricLoaderImpl.setGameDir(gameDir);
        Bootstrap.bootStrap();
        if (!modsInitialized) {
            modsInitialized = true;
            for (String cls : entrypoints("main")) ((ModInitializer) Class.forName(cls).getDeclaredConstructor().newInstance()).onInitialize();
            DefaultItemComponentEvents.modifyDefaults();
        }
        MinecraftServer server = new MinecraftServer(gameDir);
        Launcher l = new Launcher(server);
        ServerPlayer.OUT = (p, line) -> l.print("[to " + p.getScoreboardName() + "] " + line);
        MinecraftServer.CONSOLE = line -> l.print("[console] " + line);
        server.start();
        return l;
    }

    /** The class names a fabric.mod.json on the class path lists under entrypoints.<kind>. */
    static List<String> entrypoints(String kind) throws Exception {
        List<String> names = new ArrayList<>();
        for (URL u : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStream in = u.openStream()) {
                JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject eps = mod.getAsJsonObject("entrypoints");
                if (eps != null && eps.has(kind)) for (JsonElement e : eps.getAsJsonArray(kind)) names.add(e.getAsString());
            }
        }
        return names;
    }

    public void stop() {
        if (client != null) client.disconnect();
        server.stopServer();
    }

    private void print(String line) {
        out.add(line);
        if (echo) System.out.println(line);
    }

    private void flush() { out.clear(); }

    /** Runs one console line and returns what it printed. */
    public List<String> run(String line) {
        int from = out.size();
        try {
            exec(line.trim().split("\\s+"), line.trim());
        } catch (Exception e) {
            print("! " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        List<String> printed = new ArrayList<>(out.subList(from, out.size()));
        flush();
        return printed;
    }

    /** Lines that are a player's own actions: the connection resets that player's idle time for each. */
    private static final Set<String> ACTIONS = Set.of("break", "use", "useitem", "useentity", "attack",
            "eat", "sneak", "sprint", "jump", "move", "trade", "breed", "click", "close");

    private void exec(String[] w, String line) throws Exception {
        if (ACTIONS.contains(w[0])) player(w[1]).resetLastActionTime();
        switch (w[0]) {
            case "join" -> {
                List<String> flags = List.of(w).subList(2, w.length);
                if (flags.contains("client")) startClient().connect(server, w[1]);
                server.getPlayerList().join(w[1], flags.contains("op"));
                if (flags.contains("client")) client.joined();
            }
            case "leave" -> {
                ServerPlayer p = player(w[1]);
                if (client != null && client.serverPlayer() == p) client.disconnect();
                server.getPlayerList().leave(p);
            }
            case "tick" -> {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < n; i++) { server.tickServer(() -> true); if (client != null) client.tick(); }
            }
            case "key", "esc", "mouse", "drag", "scroll", "type", "drop" -> {
                Minecraft mc = client();
                switch (w[0]) {
                    case "key" -> mc.keyboardHandler.keyPress(InputConstants.scancode(w[1]));
                    case "esc" -> mc.keyboardHandler.keyPress(InputConstants.KEY_ESCAPE);
                    case "mouse" -> {   // "mouse x y [b]" clicks; "mouse x y b down|up" holds the button or lets it go
                        int b = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                        if (w.length > 4) mc.mouseHandler.button(num(w[1]), num(w[2]), b, w[4].equals("down"));
                        else mc.mouseHandler.click(num(w[1]), num(w[2]), b);
                    }
                    case "drag" -> mc.mouseHandler.drag(num(w[1]), num(w[2]), num(w[3]), num(w[4]), w.length > 5 ? Integer.parseInt(w[5]) : 0);
                    case "scroll" -> mc.mouseHandler.scroll(num(w[1]), num(w[2]), num(w[3]));
                    case "drop" -> mc.mouseHandler.drop(java.util.Arrays.stream(w).skip(1).map(Path::of).toList());
                    default -> mc.keyboardHandler.charTyped(line.substring(line.indexOf(' ') + 1));
                }
                mc.tick();
            }
            case "render" -> {   // the client renders that player as it sees it, layer by layer
                Minecraft mc = client();
                Entity e = mc.level.getEntity(player(w[1]).getId());
                if (e == null) throw new IllegalArgumentException(w[1] + " is not in the client's level");
                for (String l : mc.getEntityRenderDispatcher().describe(e, 1f)) print(l);
            }
            case "screen" -> {
                Minecraft mc = client();
                Screen s = mc.gui.screen();
                if (s != null) { for (String l : GuiGraphicsExtractor.dump(s)) print(l); return; }
                GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
                mc.gui.extractHud(g, DeltaTracker.ONE);
                print("no screen; hud:");
                for (GuiGraphicsExtractor.Op op : g.ops) print("  " + op);
            }
            case "setblock" -> {   // "setblock x y z block[props]{block-entity data}", as /setblock; a container's LootTable is rolled when first opened
                String block = line.split("\\s+", 5)[4];
                int data = block.indexOf('{');
                BlockState state = BlockState.parse(data < 0 ? block : block.substring(0, data));
                server.overworld().setBlockAndUpdate(pos(w, 1), state);
                if (data >= 0) {
                    CompoundTag tag = TagParser.parseCompoundFully(block.substring(data));
                    if (!(server.overworld().getBlockEntity(pos(w, 1)) instanceof RandomizableContainerBlockEntity rc)) throw new IllegalArgumentException(state + " takes no loot table");
                    tag.getString("LootTable").ifPresent(t -> rc.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(t))));
                }
                print("set " + state);
            }
            case "break" -> print(player(w[1]).gameMode.destroyBlock(pos(w, 2)) ? "broken" : "not broken");
            case "use" -> {
                ServerPlayer p = player(w[1]);
                if (client != null && client.serverPlayer() == p) {   // the client player uses it through its client
                    BlockPos pos = pos(w, 2);
                    print("use: " + client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false)));
                    client.tick();
                } else print("use: " + p.gameMode.useItemOn(InteractionHand.MAIN_HAND, pos(w, 2), Direction.UP));
            }
            case "useitem" -> print("use: " + player(w[1]).gameMode.useItem(InteractionHand.MAIN_HAND));
            case "useentity" -> print("use: " + player(w[1]).gameMode.interact(entity(w[2]), InteractionHand.MAIN_HAND));
            case "attack" -> {   // the player's client swings the arm as it attacks
                ServerPlayer p = player(w[1]);
                p.gameMode.attack(entity(w[2]));
                p.swing(InteractionHand.MAIN_HAND);
            }
            case "hurt" -> {
                ServerPlayer p = player(w[1]);
                DamageSource src = w.length > 4 && w[3].equals("by") && entity(w[4]) instanceof LivingEntity by
                        ? p.damageSources().mobAttack(by) : p.damageSources().generic();
                p.hurtServer(p.level(), src, Float.parseFloat(w[2]));
                print(p.getScoreboardName() + " health " + p.getHealth());
            }
            case "respawn" -> {   // the death screen's respawn button: a dead player stays dead until then
                ServerPlayer p = player(w[1]);
                if (!p.isDeadOrDying()) throw new IllegalStateException(w[1] + " is not dead");
                server.getPlayerList().respawn(p, false);
                print(w[1] + " respawned");
            }
            case "kill" -> {
                Entity e = entity(w[1]);
                if (w.length > 3 && w[2].equals("by") && e instanceof LivingEntity le) {
                    ServerPlayer killer = player(w[3]);
                    le.hurtServer((ServerLevel) le.level(), killer.damageSources().playerAttack(killer), Float.MAX_VALUE);
                } else e.kill((ServerLevel) e.level());
                print(e.isAlive() ? "still alive" : "killed " + e.getId());
            }
            case "give" -> {
                ItemStack s = stack(w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
                player(w[1]).getInventory().add(s);
                print("gave " + w[2]);
            }
            case "hold" -> player(w[1]).setItemInHand(InteractionHand.MAIN_HAND, stack(w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "eat" -> {
                ServerPlayer p = player(w[1]);
                p.setItemInHand(InteractionHand.MAIN_HAND, stack(w[2], 1));
                p.gameMode.useItem(InteractionHand.MAIN_HAND);
                for (int i = 0; i < 40 && p.isUsingItem(); i++) server.tickServer(() -> true);
                server.tickServer(() -> true);
                print(p.getScoreboardName() + " food " + p.getFoodData().getFoodLevel());
            }
            case "sneak" -> player(w[1]).setShiftKeyDown(w[2].equals("on"));
            case "sprint" -> player(w[1]).setSprinting(w[2].equals("on"));
            case "jump" -> {
                ServerPlayer p = player(w[1]);
                if (p.onGround()) p.jumpFromGround(); else print(w[1] + " is not on the ground");
            }
            case "trade" -> {   // takes offer N (default 0) of the villager's trading screen
                AbstractVillager v = (AbstractVillager) entity(w[2]);
                MerchantOffer o = v.getOffers().get(w.length > 3 ? Integer.parseInt(w[3]) : 0);
                print((v.trade(player(w[1]), o) ? "traded " : "can't trade ") + o.getItemCostA().count() + " "
                        + BuiltInRegistries.ITEM.getKey(o.getItemCostA().item()) + " for " + o.getResult().getCount() + " " + BuiltInRegistries.ITEM.getKey(o.getResult().getItem()));
            }
            case "breed" -> {   // NAME feeds two animals of one kind, which have a baby beside them
                Entity a = entity(w[2]), b = entity(w[3]);
                if (a == b || a.getType() != b.getType() || a.getType().getCategory() != MobCategory.CREATURE || !a.isAlive() || !b.isAlive())
                    throw new IllegalArgumentException("not two animals of one kind");
                Entity baby = a.getType().create(a.level(), EntitySpawnReason.BREEDING);
                baby.setPos(a.position());
                ((ServerLevel) a.level()).addFreshEntity(baby);
                player(w[1]).awardStat(Stats.ANIMALS_BRED, 1);
                print("bred " + baby.getId());
            }
            case "move" -> {   // "move NAME x y z [dimension]"
                ServerPlayer p = player(w[1]);
                ServerLevel level = w.length > 5 ? server.getLevel(ResourceKey.create(Registries.DIMENSION, id(w[5]))) : p.level();
                if (level == null) throw new IllegalArgumentException("no dimension " + w[5]);
                if (level == p.level()) p.checkMovementStatistics(num(w[2]) - p.getX(), num(w[3]) - p.getY(), num(w[4]) - p.getZ());   // walked there
                p.teleportTo(level, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), java.util.Set.of(), p.getYRot(), p.getXRot(), false);
            }
            case "spawn" -> {
                Entity e = BuiltInRegistries.ENTITY_TYPE.getValue(id(w[1])).create(server.overworld(), EntitySpawnReason.COMMAND);
                e.setPos(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                server.overworld().addFreshEntity(e);
                print("spawned " + e.getId());
            }
            case "entities" -> {
                for (ServerLevel level : server.getAllLevels())
                    for (Entity e : level.getAllEntities())
                        print(e.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " " + e.getName().getString()
                                + String.format(Locale.ROOT, " %.1f %.1f %.1f ", e.getX(), e.getY(), e.getZ()) + e.entityTags()
                                + (e instanceof Display.BlockDisplay d ? " " + d.getBlockState() : "")
                                + (e instanceof Display.TextDisplay t ? " \"" + t.getText().getString() + "\"" : "")
                                + (e instanceof LivingEntity l ? String.format(Locale.ROOT, " hp %.1f", l.getHealth())
                                        + l.getActiveEffects().stream().map(i -> " " + i.getEffect().unwrapKey().orElseThrow().identifier()).collect(Collectors.joining()) : ""));
            }
            case "click" -> {
                ServerPlayer p = player(w[1]);
                boolean shift = w.length > 3 && w[3].equals("shift");
                p.containerMenu.clicked(Integer.parseInt(w[2]), 0, shift ? ClickType.QUICK_MOVE : ClickType.PICKUP, p);
            }
            case "close" -> player(w[1]).closeContainer();
            case "menu" -> {
                AbstractContainerMenu m = player(w[1]).containerMenu;
                for (int i = 0; i < m.slots.size(); i++) {
                    ItemStack s = m.slots.get(i).getItem();
                    if (!s.isEmpty()) print(i + ": " + BuiltInRegistries.ITEM.getKey(s.getItem()) + " x" + s.getCount() + " \"" + s.getHoverName().getString() + "\"");
                }
            }
            case "console" -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.substring(line.indexOf(' ') + 1));
            default -> {
                String cmd = line.substring(line.indexOf(' ') + 1);
                if (!cmd.startsWith("/")) throw new IllegalArgumentException("unknown line: " + line);
                ServerPlayer p = player(w[0]);
                p.resetLastActionTime();
                server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), cmd);
            }
        }
    }

    /** The client's first start: the `client` entrypoints run once, the client prints "[client] line". */
    private Minecraft startClient() throws Exception {
        if (client == null) {
            client = Minecraft.getInstance();
            Minecraft.OUT = line -> print("[client] " + line);
        }
        if (!clientInitialized) {
            clientInitialized = true;
            for (String cls : entrypoints("client")) ((ClientModInitializer) Class.forName(cls).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        return client;
    }

    private Minecraft client() {
        if (client == null || client.player == null) throw new IllegalStateException("no client player (join NAME client)");
        return client;
    }

    private static double num(String s) { return Double.parseDouble(s); }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private Entity entity(String id) {
        for (ServerLevel level : server.getAllLevels()) { Entity e = level.getEntity(Integer.parseInt(id)); if (e != null) return e; }
        throw new IllegalArgumentException("no entity " + id);
    }

    private static BlockPos pos(String[] w, int i) { return new BlockPos(Integer.parseInt(w[i]), Integer.parseInt(w[i + 1]), Integer.parseInt(w[i + 2])); }

    private static Identifier id(String s) { return s.contains(":") ? Identifier.parse(s) : Identifier.withDefaultNamespace(s); }

    /** An item as /give reads it: "id" or "id[component=snbt,...]", e.g. diamond_sword[enchantments={"ziellskills:venom":2}]. */
    private static ItemStack stack(String item, int count) throws Exception {
        int b = item.indexOf('[');
        Identifier id = id(b < 0 ? item : item.substring(0, b));
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("no item " + id);
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
        if (b < 0) return s;
        // "a=x,b=y" becomes the SNBT body "a:x,b:y" ('=' outside quotes and brackets only).
        StringBuilder body = new StringBuilder();
        int depth = 0;
        char quote = 0;
        for (char c : item.substring(b + 1, item.lastIndexOf(']')).toCharArray()) {
            if (quote != 0) { if (c == quote) quote = 0; }
            else if (c == '"' || c == '\'') quote = c;
            else if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
            else if (c == '=' && depth == 0) c = ':';
            body.append(c);
        }
        CompoundTag comps = TagParser.parseCompoundFully("{" + body + "}");
        for (String key : comps.keySet()) setComponent(s, key, comps.get(key));
        return s;
    }

    private static <T> void setComponent(ItemStack s, String key, Tag value) {
        @SuppressWarnings("unchecked")
        DataComponentType<T> type = (DataComponentType<T>) DataComponentType.byId(key);
        if (type == null || type.codec() == null) throw new IllegalArgumentException("no component " + key);
        s.set(type, type.codec().parse(RegistryOps.create(NbtOps.INSTANCE, RegistryAccess.get()), value).getOrThrow());
    }
}
