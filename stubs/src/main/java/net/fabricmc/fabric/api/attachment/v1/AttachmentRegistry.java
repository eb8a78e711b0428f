// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Creates attachment types; each is remembered by id so saved attachments can be read back.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.fabricmc.fabric.impl.attachment.AttachmentStore;
import net.minecraft.resources.Identifier;

/**
 * Applies the configurer to a fresh Builder, then registers the resulting type in AttachmentStore
 * under its id.
 */
public final class AttachmentRegistry {
    private AttachmentRegistry() {}

    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> configurer) {
        Builder<A> b = new Builder<>();
        configurer.accept(b);
        return b.buildAndRegister(id);
    }

    public static final class Builder<A> {
        private Supplier<A> initializer;
        private Codec<A> codec;
        private boolean copyOnDeath;

        private Builder() {}

        public Builder<A> initializer(Supplier<A> initializer) {
            this.initializer = initializer;
            return this;
        }

        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<A> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        AttachmentType<A> buildAndRegister(Identifier id) {
            AttachmentType<A> type = new Type<>(id, initializer, codec, copyOnDeath);
            AttachmentStore.register(type);
            return type;
        }
    }

    private record Type<A>(Identifier identifier, Supplier<A> initializer, Codec<A> persistenceCodec,
                           boolean copyOnDeath) implements AttachmentType<A> {
        @Override
        public String toString() {
            return "AttachmentType[" + identifier + "]";
        }
    }
}
