// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The advancements known to the server, read from every data/<ns>/advancement/**.json on the classpath.
// Criteria with the minecraft:changed_dimension trigger are granted when a player changes dimension.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();
    private final List<DimensionCriterion> changedDimension = new ArrayList<>();

    /** A changed_dimension criterion; to is the dimension id it asks for, null for any. */
    private record DimensionCriterion(AdvancementHolder advancement, String criterion, String to) {}

    public ServerAdvancementManager() {
        try {
            Enumeration<URL> roots = ServerAdvancementManager.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) scan(roots.nextElement().toURI());
        } catch (Exception e) {
            throw new IllegalStateException("Could not read advancements from the classpath", e);
        }
    }

    public AdvancementHolder get(Identifier id) { return advancements.get(id); }

    /** CriteriaTriggers.CHANGED_DIMENSION: the player grants each changed_dimension criterion that matches where it went. */
    public void changedDimension(ServerPlayer player, ResourceKey<Level> to) {
        for (DimensionCriterion c : changedDimension)
            if (c.to() == null || c.to().equals(to.identifier().toString())) player.getAdvancements().award(c.advancement(), c.criterion());
    }

    private void scan(URI uri) throws IOException {
        if (uri.getScheme().equals("jar")) {
            FileSystem fs;
            try { fs = FileSystems.newFileSystem(uri, Map.of()); }
            catch (FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(uri); }
            scan(fs.provider().getPath(uri));
        } else {
            scan(Path.of(uri));
        }
    }

    /** data/<namespace>/advancement/<path>.json -> namespace:path */
    private void scan(Path data) throws IOException {
        List<Path> namespaces;
        try (Stream<Path> s = Files.list(data)) { namespaces = s.filter(Files::isDirectory).toList(); }
        for (Path ns : namespaces) {
            Path dir = ns.resolve("advancement");
            if (!Files.isDirectory(dir)) continue;
            List<Path> files;
            try (Stream<Path> s = Files.walk(dir)) { files = s.filter(f -> f.toString().endsWith(".json")).sorted().toList(); }
            for (Path f : files) {
                String rel = dir.relativize(f).toString().replace('\\', '/');
                Identifier id = Identifier.fromNamespaceAndPath(strip(ns.getFileName().toString()), rel.substring(0, rel.length() - 5));
                if (advancements.containsKey(id)) continue;
                try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    advancements.put(id, read(id, json));
                    if (json.has("criteria")) for (Map.Entry<String, JsonElement> c : json.getAsJsonObject("criteria").entrySet()) {
                        JsonObject crit = c.getValue().getAsJsonObject(), cond = crit.getAsJsonObject("conditions");
                        if (crit.get("trigger").getAsString().equals("minecraft:changed_dimension"))
                            changedDimension.add(new DimensionCriterion(advancements.get(id), c.getKey(), cond != null && cond.has("to") ? cond.get("to").getAsString() : null));
                    }
                }
            }
        }
    }

    private static String strip(String dirName) { return dirName.endsWith("/") ? dirName.substring(0, dirName.length() - 1) : dirName; }

    private static AdvancementHolder read(Identifier id, JsonObject json) {
        List<String> criteria = new ArrayList<>(json.has("criteria") ? json.getAsJsonObject("criteria").keySet() : Collections.emptySet());
        String title = null;
        if (json.has("display")) {
            JsonObject display = json.getAsJsonObject("display");
            boolean announce = !display.has("announce_to_chat") || display.get("announce_to_chat").getAsBoolean();
            if (announce) title = text(display.get("title"), id);
        }
        return new AdvancementHolder(id, List.copyOf(criteria), title);
    }

    /** Plain text of a JSON text component: its "text", else its "translate" key, else the id path. */
    private static String text(JsonElement e, Identifier id) {
        if (e == null) return id.getPath();
        if (e.isJsonPrimitive()) return e.getAsString();
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("text")) return o.get("text").getAsString();
            if (o.has("translate")) return o.get("translate").getAsString();
        }
        return id.getPath();
    }
}
