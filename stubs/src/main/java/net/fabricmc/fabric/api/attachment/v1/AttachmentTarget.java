// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Implemented by Entity: attached values live in AttachmentStore, keyed weakly by the target object.
package net.fabricmc.fabric.api.attachment.v1;

import net.fabricmc.fabric.impl.attachment.AttachmentStore;

public interface AttachmentTarget {
    default <A> A getAttached(AttachmentType<A> type) {
        return AttachmentStore.get(this, type);
    }

    default <A> A getAttachedOrCreate(AttachmentType<A> type) {
        A value = AttachmentStore.get(this, type);
        if (value == null && type.initializer() != null) {
            value = type.initializer().get();
            AttachmentStore.set(this, type, value);
        }
        return value;
    }

    /** Null removes the value; returns the previous one. */
    default <A> A setAttached(AttachmentType<A> type, A value) {
        return AttachmentStore.set(this, type, value);
    }

    default boolean hasAttached(AttachmentType<?> type) {
        return AttachmentStore.get(this, type) != null;
    }

    default <A> A removeAttached(AttachmentType<A> type) {
        return AttachmentStore.set(this, type, null);
    }
}
