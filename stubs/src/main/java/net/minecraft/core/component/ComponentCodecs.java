// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Stand-in helpers for the component codecs: lists, values stored as a CompoundTag, and text as a Tag.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;

public final class ComponentCodecs {
    private ComponentCodecs() {}

    public static final Codec<Identifier> IDENTIFIER = Codec.STRING.comapFlatMap(s -> {
        Identifier id = Identifier.tryParse(s);
        return id != null ? DataResult.success(id) : DataResult.error(() -> "Not a valid id: " + s);
    }, Identifier::toString);

    /** A list of elements; decoding keeps the elements that parse. */
    public static <E> Codec<List<E>> list(Codec<E> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<E> input) {
                List<T> out = new ArrayList<>();
                for (E e : input) {
                    DataResult<T> r = element.encodeStart(ops, e);
                    if (r.isError()) return DataResult.error(r.error().get().messageSupplier());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<E>> parse(DynamicOps<T> ops, T input) {
                var stream = ops.getStream(input);
                if (stream.isError()) return DataResult.error(stream.error().get().messageSupplier());
                List<E> out = new ArrayList<>();
                // An element that fails to parse is dropped and decoding still succeeds, unlike
                // Mojang's list codec, which reports an error when any element fails.
                stream.getOrThrow().forEach(t -> element.parse(ops, t).result().ifPresent(out::add));
                return DataResult.success(List.copyOf(out));
            }
        };
    }

    /** A value written as a compound of named fields. */
    public static <A> Codec<A> viaTag(Function<A, CompoundTag> write, Function<CompoundTag, A> read) {
        return CompoundTag.CODEC.comapFlatMap(t -> {
            try {
                return DataResult.success(read.apply(t));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Bad value " + t + ": " + e.getMessage());
            }
        }, write);
    }

    public static Tag textToTag(Component c) { return ComponentSerialization.CODEC.encodeStart(NbtOps.INSTANCE, c).getOrThrow(); }

    public static Component textFromTag(Tag t) {
        // A tag that does not parse gives an empty component here, with no error reported.
        return t == null ? Component.empty() : ComponentSerialization.CODEC.parse(NbtOps.INSTANCE, t).result().orElse(Component.empty());
    }
}
