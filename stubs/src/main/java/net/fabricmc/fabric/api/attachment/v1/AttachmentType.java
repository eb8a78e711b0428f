// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// One kind of data attached to entities/players: id, optional initializer, codec and copy-on-death flag.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public interface AttachmentType<A> {
    Identifier identifier();

    /** Null when the type has no initializer. */
    Supplier<A> initializer();

    /** Null when the type is not persistent. */
    Codec<A> persistenceCodec();

    default boolean isPersistent() {
        return persistenceCodec() != null;
    }

    boolean copyOnDeath();
}
