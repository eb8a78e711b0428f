// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// One combination of a block's property values. States are shared: setValue returns the one
// instance for the new combination, so == and equals agree. toString / parse use the
// "minecraft:oak_stairs[facing=north,half=bottom]" form.
package net.minecraft.world.level.block.state;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    /** {Name: "minecraft:oak_stairs", Properties: {facing: "east", ...}}; unknown properties or values read as the default. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState st) {
            List<Pair<T, T>> props = new ArrayList<>();
            for (Map.Entry<Property<?>, Comparable<?>> e : st.values.entrySet())
                props.add(Pair.of(ops.createString(e.getKey().getName()), ops.createString(name(e.getKey(), e.getValue()))));
            List<Pair<T, T>> fields = new ArrayList<>();
            fields.add(Pair.of(ops.createString("Name"), ops.createString(BuiltInRegistries.BLOCK.getKey(st.owner).toString())));
            if (!props.isEmpty()) fields.add(Pair.of(ops.createString("Properties"), ops.createMap(props.stream())));
            return DataResult.success(ops.createMap(fields.stream()));
        }

        @Override public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            DataResult<List<Pair<T, T>>> fields = ops.getMapValues(input).map(x -> x.toList());
            if (fields.isError()) return DataResult.error(() -> "Not a block state: " + input);
            String name = null;
            List<Pair<T, T>> props = List.of();
            for (Pair<T, T> f : fields.getOrThrow()) {
                String key = ops.getStringValue(f.getFirst()).result().orElse("");
                if (key.equals("Name")) name = ops.getStringValue(f.getSecond()).result().orElse(null);
                if (key.equals("Properties")) props = ops.getMapValues(f.getSecond()).map(x -> x.toList()).result().orElse(List.of());
            }
            Identifier id = name == null ? null : Identifier.tryParse(name);
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
                String n = name;
                return DataResult.error(() -> "Unknown block: " + n);
            }
            Block block = BuiltInRegistries.BLOCK.getValue(id);
            BlockState st = block.defaultBlockState();
            for (Pair<T, T> p : props) {
                Property<?> prop = block.getStateDefinition().getProperty(ops.getStringValue(p.getFirst()).result().orElse(""));
                String value = ops.getStringValue(p.getSecond()).result().orElse(null);
                if (prop != null && value != null) st = withIfValid(st, prop, value);
            }
            return DataResult.success(st);
        }
    };

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(owner)); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }
    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + owner + ", it is not an allowed value");
        if (value.equals(values.get(property))) return this;
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(property, value);
        return owner.getStateDefinition().byValues.get(m);
    }

    public boolean isAir() { return owner.properties.air; }
    /**
     * Blocks configure their map colour in the game; this stub ignores level and pos and derives
     * it from the block id through MapColor.of.
     */
    public net.minecraft.world.level.material.MapColor getMapColor(Level level, BlockPos pos) { return net.minecraft.world.level.material.MapColor.of(this); }
    public net.minecraft.world.MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(this, level, pos); }
    public boolean canBeReplaced() { return owner.properties.replaceable; }
    public FluidState getFluidState() { return owner.properties.fluid == null ? FluidState.EMPTY : new FluidState(owner.properties.fluid); }
    /** Hardness; -1 for unbreakable blocks. */
    public float getDestroySpeed(Level level, BlockPos pos) { return owner.properties.destroyTime; }
    public VoxelShape getCollisionShape(Level level, BlockPos pos) { return owner.getCollisionShape(this); }
    public boolean isCollisionShapeFullBlock(Level level, BlockPos pos) { return owner.getCollisionShape(this).isFullBlock(); }
    /** An opaque full cube. */
    public boolean isSolidRender() { return owner.properties.canOcclude && owner.getCollisionShape(this).isFullBlock(); }

    /** Whether the given face is a full square (a full cube, or a shape reaching that face across all of x and z). */
    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        VoxelShape s = owner.getCollisionShape(this);
        if (s.isEmpty()) return false;
        if (s.isFullBlock()) return true;
        boolean flat = s.min(Direction.Axis.X) <= 0 && s.max(Direction.Axis.X) >= 1 && s.min(Direction.Axis.Z) <= 0 && s.max(Direction.Axis.Z) >= 1;
        // Only the shape's bounds are tested here, and side faces of a non-full shape always give
        // false; the game tests the actual face of the block's support shape in every direction.
        if (face == Direction.UP) return flat && s.max(Direction.Axis.Y) >= 1;
        if (face == Direction.DOWN) return flat && s.min(Direction.Axis.Y) <= 0;
        return false;
    }

    @Override public String toString() {
        // Prints only the id before the brackets; the game's state toString begins with the
        // block's own toString, in the form Block{minecraft:stone}.
        StringBuilder b = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(owner)));
        if (!values.isEmpty()) {
            b.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(e.getKey().getName()).append('=').append(name(e.getKey(), e.getValue()));
            }
            b.append(']');
        }
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.getName((T) v); }

    /**
     * Stand-in parser for "block" or "block[prop=value,...]" ("stone", "minecraft:oak_stairs[facing=east]").
     * Unset properties keep the block's default. Throws IllegalArgumentException for an unknown block,
     * property or value.
     */
    public static BlockState parse(String text) {
        String s = text.trim(), id = s, props = null;
        int open = s.indexOf('[');
        if (open >= 0) {
            if (!s.endsWith("]")) throw new IllegalArgumentException("Unclosed properties in block state: " + text);
            id = s.substring(0, open);
            props = s.substring(open + 1, s.length() - 1);
        }
        Identifier key = Identifier.parse(id.trim());
        if (!BuiltInRegistries.BLOCK.containsKey(key)) throw new IllegalArgumentException("Unknown block: " + key);
        Block block = BuiltInRegistries.BLOCK.getValue(key);
        BlockState st = block.defaultBlockState();
        if (props != null && !props.isBlank())
            for (String kv : props.split(",")) {
                int eq = kv.indexOf('=');
                if (eq < 0) throw new IllegalArgumentException("Expected prop=value in block state: " + text);
                String name = kv.substring(0, eq).trim(), value = kv.substring(eq + 1).trim();
                Property<?> p = block.getStateDefinition().getProperty(name);
                if (p == null) throw new IllegalArgumentException("Block " + key + " has no property " + name);
                st = with(st, p, value);
            }
        return st;
    }

    private static <T extends Comparable<T>> BlockState withIfValid(BlockState st, Property<T> p, String value) {
        Optional<T> v = p.getValue(value);
        return v.isPresent() ? st.setValue(p, v.get()) : st;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState st, Property<T> p, String value) {
        T v = p.getValue(value).orElseThrow(() -> new IllegalArgumentException("Bad value " + value + " for property " + p.getName()));
        return st.setValue(p, v);
    }
}
