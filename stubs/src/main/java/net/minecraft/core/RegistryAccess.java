// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The one frozen set of registries the server hands out: every built-in registry plus the data-driven
// ENCHANTMENT registry, read from classpath files data/<ns>/enchantment/**.json.
package net.minecraft.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Minecraft's RegistryAccess is an interface whose frozen instances come from the running server;
 * this stub is a final class with one lazily built shared instance, holding the built-in
 * registries plus enchantments read straight from the classpath.
 */
public final class RegistryAccess implements HolderLookup.Provider {
    private static RegistryAccess instance;
    private static final Pattern ENCHANTMENT_FILE = Pattern.compile("data/([^/]+)/enchantment/(.+)\\.json");

    private final Map<Identifier, Registry<?>> registries = new LinkedHashMap<>();

    private RegistryAccess() {
        for (Registry<?> r : BuiltInRegistries.REGISTRY) registries.put(r.key().identifier(), r);
        registries.put(Registries.ENCHANTMENT.identifier(), loadEnchantments());
    }

    /** The shared frozen instance (bootstraps the built-in registries first). */
    public static synchronized RegistryAccess get() {
        if (instance == null) {
            Bootstrap.bootStrap();
            instance = new RegistryAccess();
        }
        return instance;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return Optional.ofNullable((Registry<T>) registries.get(registryKey.identifier()));
    }

    @Override
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey.identifier()));
    }

    /** The registered holder under this key, looked up in the key's registry. */
    @SuppressWarnings("unchecked")
    public <T> Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        Registry<T> r = (Registry<T>) registries.get(key.registry());
        if (r == null) throw new IllegalStateException("Missing registry: " + key.registry());
        return r.getOrThrow(key);
    }

    // --- data-driven: enchantments -------------------------------------------------------------

    private static Registry<Enchantment> loadEnchantments() {
        MappedRegistry<Enchantment> reg = new MappedRegistry<>(Registries.ENCHANTMENT);
        Map<Identifier, JsonObject> files = new TreeMap<>();
        ClassLoader cl = RegistryAccess.class.getClassLoader();
        try {
            // Enchantments are found by scanning data/ folders on the classpath, and only file and
            // jar roots are read, unlike Minecraft, which loads them from datapacks through its
            // resource manager.
            Enumeration<URL> roots = cl.getResources("data");
            while (roots.hasMoreElements()) scan(roots.nextElement(), files);
        } catch (IOException e) {
            throw new IllegalStateException("Can't list data/ on the classpath", e);
        }
        Map<String, Map<String, String>> lang = new HashMap<>();
        files.forEach((id, json) -> {
            // The description is resolved once, with the en_us lang file, into a literal;
            // Minecraft keeps the JSON's component, usually translatable, and resolves it in each
            // client's language.
            Component desc = Component.literal(text(json.get("description"), id, lang, cl));
            // Only description and max_level are read (max_level defaults to 1). Minecraft decodes
            // the full definition, including costs, slots, supported items and effects.
            int max = json.has("max_level") ? json.get("max_level").getAsInt() : 1;
            reg.register(ResourceKey.create(Registries.ENCHANTMENT, id), new Enchantment(desc, max));
        });
        return reg.freeze();
    }

    private static void scan(URL root, Map<Identifier, JsonObject> out) throws IOException {
        if ("file".equals(root.getProtocol())) {
            Path base;
            try { base = Paths.get(root.toURI()).getParent(); } catch (Exception e) { return; }
            try (Stream<Path> walk = Files.walk(base.resolve("data"))) {
                for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                    String rel = base.relativize(f).toString().replace('\\', '/');
                    Matcher m = ENCHANTMENT_FILE.matcher(rel);
                    if (m.matches()) try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) { put(m, r, out); }
                }
            }
        } else if ("jar".equals(root.getProtocol())) {
            JarURLConnection c = (JarURLConnection) root.openConnection();
            c.setUseCaches(false);
            try (JarFile jar = c.getJarFile()) {
                for (JarEntry e : (Iterable<JarEntry>) jar.stream()::iterator) {
                    Matcher m = ENCHANTMENT_FILE.matcher(e.getName());
                    if (m.matches()) try (Reader r = new InputStreamReader(jar.getInputStream(e), StandardCharsets.UTF_8)) { put(m, r, out); }
                }
            }
        }
    }

    private static void put(Matcher m, Reader r, Map<Identifier, JsonObject> out) {
        out.putIfAbsent(Identifier.fromNamespaceAndPath(m.group(1), m.group(2)), JsonParser.parseReader(r).getAsJsonObject());
    }

    /** Text of a JSON text component: a string, {"text"}, {"translate"} (en_us lang entry, fallback, or the id in Title Case), or a list. */
    private static String text(JsonElement e, Identifier id, Map<String, Map<String, String>> lang, ClassLoader cl) {
        // A missing description falls back to the id's last path segment in Title Case, e.g.
        // fire_aspect gives "Fire Aspect"; Minecraft's enchantment codec requires the description
        // field.
        if (e == null || e.isJsonNull()) return titleCase(id.getPath());
        if (e.isJsonPrimitive()) return e.getAsString();
        if (e.isJsonArray()) {
            StringBuilder sb = new StringBuilder();
            for (JsonElement x : (JsonArray) e) sb.append(text(x, id, lang, cl));
            return sb.toString();
        }
        JsonObject o = e.getAsJsonObject();
        if (o.has("text")) return o.get("text").getAsString();
        if (o.has("translate")) {
            String key = o.get("translate").getAsString();
            String v = lang.computeIfAbsent(id.getNamespace(), ns -> readLang(ns, cl)).get(key);
            if (v != null) return v;
            if (o.has("fallback")) return o.get("fallback").getAsString();
        }
        return titleCase(id.getPath());
    }

    private static Map<String, String> readLang(String ns, ClassLoader cl) {
        Map<String, String> m = new HashMap<>();
        try (InputStream in = cl.getResourceAsStream("assets/" + ns + "/lang/en_us.json")) {
            if (in != null) JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(en -> m.put(en.getKey(), en.getValue().getAsString()));
        } catch (IOException ignored) {
            // no lang file: keys fall back to Title Case
        }
        return m;
    }

    private static String titleCase(String path) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder sb = new StringBuilder();
        for (String w : last.split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }
}
