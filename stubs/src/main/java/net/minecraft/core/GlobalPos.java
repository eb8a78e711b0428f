// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A block position in a given dimension.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Pairs a dimension key with a block position, and CODEC turns it into a map of a dimension id
 * string and a pos and back. Reading fails when the dimension is missing or unparsable.
 */
public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    /** {dimension: "minecraft:overworld", pos: [x, y, z]}. */
    public static final Codec<GlobalPos> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, GlobalPos g) {
            return BlockPos.CODEC.encodeStart(ops, g.pos()).map(pos -> ops.createMap(Stream.of(
                    Pair.of(ops.createString("dimension"), ops.createString(g.dimension().identifier().toString())),
                    Pair.of(ops.createString("pos"), pos))));
        }

        @Override public <T> DataResult<GlobalPos> parse(DynamicOps<T> ops, T input) {
            DataResult<Stream<Pair<T, T>>> fields = ops.getMapValues(input);
            if (fields.isError()) return DataResult.error(() -> "Not a global position: " + input);
            Identifier dim = null;
            DataResult<BlockPos> pos = DataResult.error(() -> "Missing pos");
            for (Pair<T, T> f : fields.getOrThrow().toList()) {
                String key = ops.getStringValue(f.getFirst()).result().orElse("");
                if (key.equals("dimension")) dim = ops.getStringValue(f.getSecond()).result().map(Identifier::tryParse).orElse(null);
                if (key.equals("pos")) pos = BlockPos.CODEC.parse(ops, f.getSecond());
            }
            if (dim == null) return DataResult.error(() -> "Missing or bad dimension in " + input);
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, dim);
            return pos.map(p -> new GlobalPos(key, p));
        }
    };

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) { return new GlobalPos(dimension, pos); }
}
