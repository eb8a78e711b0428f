// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// An entity kind: factory, size, base attribute values; its id lives in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

public class EntityType<T extends Entity> {
    /** Players are created by the server, never by the type. */
    public static final EntityType<Player> PLAYER = register("player", new Builder<Player>(null).sized(0.6f, 1.8f).eyeHeight(1.62f)
            .attribute(Attributes.ATTACK_DAMAGE, 1.0).attribute(Attributes.MOVEMENT_SPEED, 0.1));

    private final EntityFactory<T> factory;
    private final float width, height, eyeHeight;
    private final Map<Holder<Attribute>, Double> attributeBases;

    private EntityType(Builder<T> b) {
        this.factory = b.factory;
        this.width = b.width;
        this.height = b.height;
        this.eyeHeight = b.eyeHeight < 0 ? b.height * 0.85f : b.eyeHeight;
        this.attributeBases = b.attributeBases;
    }

    static <T extends Entity> EntityType<T> register(String path, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(path), new EntityType<>(builder));
    }

    public static Identifier getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    /** The spawn group, by the type's id. */
    public MobCategory getCategory() { return MobCategory.forType(BuiltInRegistries.ENTITY_TYPE.getKey(this).getPath()); }

    public float width() { return width; }
    public float height() { return height; }
    public float eyeHeight() { return eyeHeight; }
    Double attributeBase(Holder<Attribute> attribute) { return attributeBases.get(attribute); }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    /** A new entity of this type in the level (not added to it), or null for types that can't be made. */
    public T create(Level level, EntitySpawnReason reason) {
        return factory == null ? null : factory.create(this, level);
    }

    /** Creates, places at the block's bottom centre and adds to the level. */
    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        T e = create(level, reason);
        if (e == null) return null;
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        e.setYRot(level.getRandom().nextFloat() * 360.0f);
        return level.addFreshEntity(e) ? e : null;
    }

    /** Rebuilds an entity from saved data: the "id" names the type, the rest is loaded into it. */
    public static Optional<Entity> create(ValueInput in, Level level, EntitySpawnRequest request) {
        Optional<EntityType<?>> type = by(in);
        if (type.isEmpty()) return Optional.empty();
        Entity e = type.get().create(level, request.reason());
        if (e == null) return Optional.empty();
        e.load(in);
        return Optional.of(e);
    }

    /** As create, with the saved passengers loaded and seated too; the function may adjust or veto (null) each. */
    public static Entity loadEntityRecursive(ValueInput in, Level level, EntitySpawnReason reason, Function<Entity, Entity> after) {
        Entity e = create(in, level, new EntitySpawnRequest(reason, false)).map(after).orElse(null);
        if (e == null) return null;
        for (ValueInput p : in.childrenListOrEmpty("Passengers")) {
            Entity rider = loadEntityRecursive(p, level, reason, after);
            if (rider != null) rider.startRiding(e, true);
        }
        return e;
    }

    public static Optional<EntityType<?>> by(ValueInput in) {
        Identifier id = Identifier.tryParse(in.getStringOr("id", ""));
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return Optional.empty();
        return Optional.of(BuiltInRegistries.ENTITY_TYPE.getValue(id));
    }

    @Override
    public String toString() { return "EntityType[" + BuiltInRegistries.ENTITY_TYPE.getKey(this) + "]"; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6f, height = 1.8f, eyeHeight = -1f;
        private final Map<Holder<Attribute>, Double> attributeBases = new HashMap<>();

        public Builder(EntityFactory<T> factory) { this.factory = factory; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory) { return new Builder<>(factory); }

        public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }
        public Builder<T> eyeHeight(float eyeHeight) { this.eyeHeight = eyeHeight; return this; }
        public Builder<T> attribute(Holder<Attribute> attribute, double base) { attributeBases.put(attribute, base); return this; }
    }
}
