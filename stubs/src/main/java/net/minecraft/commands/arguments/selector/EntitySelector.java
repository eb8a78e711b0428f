// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Targets typed in a command: a player name, a UUID, or @s / @p / @a / @e with the options
// [tag=, type=, name=, distance=, limit=]. Resolved against the source's server when run.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private String playerName;
    private UUID uuid;
    private boolean self;
    private boolean playersOnly;
    private boolean nearest;
    private int limit = Integer.MAX_VALUE;
    private final List<String> tags = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private String type;
    private boolean typeNegated;
    private Double minDistance;
    private Double maxDistance;

    private EntitySelector() {}

    public int getMaxResults() { return limit; }

    /** Whether the selector can pick non-player entities (@s and UUIDs are checked when run). */
    public boolean includesEntities() {
        return !self && uuid == null && !playersOnly && !(type != null && !typeNegated && type.equals("minecraft:player"));
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector s = new EntitySelector();
        int start = reader.getCursor();
        if (!reader.canRead()) throw new CommandSyntaxException("Expected entity or player", reader.getString(), start);
        if (reader.peek() != '@') {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String text = reader.getString().substring(start, reader.getCursor());
            // Any text from 1 to 36 characters that is not a UUID is kept as a player name; the
            // game rejects a name longer than 16 characters at parse time.
            if (text.isEmpty() || text.length() > 36) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
            }
            try {
                s.uuid = UUID.fromString(text);
            } catch (IllegalArgumentException notUuid) {
                s.playerName = text;
                s.playersOnly = true;
            }
            s.limit = 1;
            return s;
        }
        reader.skip();
        char kind = reader.canRead() ? reader.read() : ' ';
        switch (kind) {
            case 's' -> { s.self = true; s.limit = 1; }
            case 'p' -> { s.playersOnly = true; s.nearest = true; s.limit = 1; }
            case 'a' -> s.playersOnly = true;
            case 'e' -> { }
            // Only @s, @p, @a and @e are known here, so @r, which the game accepts as a random
            // player, fails with this error.
            default -> {
                reader.setCursor(start);
                throw new CommandSyntaxException("Unknown selector type '@" + kind + "'", reader.getString(), start);
            }
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String key = reader.readUnquotedString();
                if (!reader.canRead() || reader.read() != '=')
                    throw new CommandSyntaxException("Expected value for option '" + key + "'", reader.getString(), at);
                int valueStart = reader.getCursor();
                String value = reader.canRead() && reader.peek() == '"' ? reader.readQuotedString() : readValue(reader);
                s.option(key, value, reader, valueStart);
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            if (!reader.canRead()) throw new CommandSyntaxException("Expected end of options", reader.getString(), reader.getCursor());
            reader.skip();
        }
        return s;
    }

    private static String readValue(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private void option(String key, String value, StringReader reader, int at) throws CommandSyntaxException {
        try {
            switch (key) {
                case "tag" -> tags.add(value);
                case "name" -> names.add(value);
                case "limit" -> {
                    limit = Integer.parseInt(value);
                    if (limit < 1) throw new CommandSyntaxException("Limit must be at least 1", reader.getString(), at);
                }
                case "type" -> {
                    typeNegated = value.startsWith("!");
                    String id = typeNegated ? value.substring(1) : value;
                    // A value starting with # gets no tag handling and is read as a plain id, so
                    // it matches no entity; the game reads it as an entity type tag.
                    type = id.contains(":") ? id : "minecraft:" + id;
                }
                case "distance" -> {
                    int dots = value.indexOf("..");
                    if (dots < 0) {
                        // Negative values are accepted and simply make the range impossible to
                        // meet; the game rejects a negative distance while parsing.
                        minDistance = maxDistance = Double.parseDouble(value);
                    } else {
                        if (dots > 0) minDistance = Double.parseDouble(value.substring(0, dots));
                        if (dots + 2 < value.length()) maxDistance = Double.parseDouble(value.substring(dots + 2));
                    }
                }
                // Any value other than "nearest", including an unknown one, turns nearest ordering
                // off without error; the game also knows furthest, random and arbitrary and
                // rejects other sort values.
                case "sort" -> nearest = value.equals("nearest");
                default -> throw new CommandSyntaxException("Unknown option '" + key + "'", reader.getString(), at);
            }
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid value '" + value + "' for option '" + key + "'", reader.getString(), at);
        }
    }

    /**
     * No permission check is made here, so a selector resolves for any source; the game requires
     * permission level 2 to use @ selectors.
     */
    public List<Entity> findEntities(CommandSourceStack source) {
        List<Entity> candidates = new ArrayList<>();
        if (self) {
            if (source.getEntity() != null) candidates.add(source.getEntity());
        } else if (playerName != null) {
            for (ServerPlayer p : source.getServer().getPlayerList().getPlayers())
                if (p.getGameProfile().name().equalsIgnoreCase(playerName)) candidates.add(p);
        } else {
            Set<Entity> all = new LinkedHashSet<>(source.getServer().getPlayerList().getPlayers());
            if (!playersOnly) {
                boolean local = minDistance != null || maxDistance != null;
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    if (local && level != source.getLevel()) continue;
                    for (Entity e : level.getAllEntities()) all.add(e);
                }
            }
            for (Entity e : all) if (uuid == null || e.getUUID().equals(uuid)) candidates.add(e);
        }
        Vec3 from = source.getPosition();
        List<Entity> found = new ArrayList<>();
        // Every candidate must be alive, so @a skips dead players here, while the game's @a still
        // selects them.
        for (Entity e : candidates) if (e.isAlive() && matches(e, source, from)) found.add(e);
        if (nearest) found.sort(Comparator.comparingDouble(e -> distanceSqr(e, from)));
        return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
    }

    private boolean matches(Entity e, CommandSourceStack source, Vec3 from) {
        if (playersOnly && !(e instanceof ServerPlayer)) return false;
        for (String tag : tags) {
            boolean negated = tag.startsWith("!");
            String name = negated ? tag.substring(1) : tag;
            boolean has = name.isEmpty() ? e.entityTags().isEmpty() : e.entityTags().contains(name);
            if (has == negated) return false;
        }
        for (String name : names) {
            boolean negated = name.startsWith("!");
            boolean same = e.getName().getString().equals(negated ? name.substring(1) : name);
            if (same == negated) return false;
        }
        if (type != null) {
            boolean same = type.equals(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())));
            if (same == typeNegated) return false;
        }
        if (minDistance != null || maxDistance != null) {
            if (e.level() != source.getLevel()) return false;
            double d = Math.sqrt(distanceSqr(e, from));
            if (minDistance != null && d < minDistance || maxDistance != null && d > maxDistance) return false;
        }
        return true;
    }

    private static double distanceSqr(Entity e, Vec3 from) {
        double dx = e.getX() - from.x, dy = e.getY() - from.y, dz = e.getZ() - from.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : findEntities(source)) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = findEntities(source);
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        if (found.size() > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        return found.get(0);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        if (found.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        return found.get(0);
    }
}
