// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Where AttachmentTarget keeps its values: one map per target object, held weakly.
package net.fabricmc.fabric.impl.attachment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;

public final class AttachmentStore {
    private AttachmentStore() {}

    /** Every created type by its id string, so saved data can be matched back to its type. */
    private static final Map<String, AttachmentType<?>> TYPES = new LinkedHashMap<>();
    private static final Map<Object, Map<AttachmentType<?>, Object>> VALUES = new WeakHashMap<>();

    public static synchronized void register(AttachmentType<?> type) {
        String id = type.identifier().toString();
        if (TYPES.containsKey(id)) throw new IllegalArgumentException("Duplicate attachment type " + id);
        TYPES.put(id, type);
    }

    /** Every created type (Entity.load matches saved attachments against them). */
    public static synchronized java.util.List<AttachmentType<?>> types() { return java.util.List.copyOf(TYPES.values()); }

    /** A copy of the target's values (Entity.saveWithoutId writes the persistent ones). */
    public static synchronized Map<AttachmentType<?>, Object> values(Object target) {
        Map<AttachmentType<?>, Object> m = VALUES.get(target);
        return m == null ? Map.of() : new LinkedHashMap<>(m);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <A> A get(Object target, AttachmentType<A> type) {
        Map<AttachmentType<?>, Object> m = VALUES.get(target);
        return m == null ? null : (A) m.get(type);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <A> A set(Object target, AttachmentType<A> type, A value) {
        if (value == null) {
            Map<AttachmentType<?>, Object> m = VALUES.get(target);
            return m == null ? null : (A) m.remove(type);
        }
        return (A) VALUES.computeIfAbsent(target, t -> new LinkedHashMap<>()).put(type, value);
    }

    /**
     * Moves attachments to a replacement entity (respawn, dimension change). On death only the
     * copyOnDeath types go along; otherwise all of them do.
     */
    public static synchronized void transfer(Object from, Object to, boolean death) {
        Map<AttachmentType<?>, Object> m = VALUES.get(from);
        if (m == null) return;
        for (Map.Entry<AttachmentType<?>, Object> e : m.entrySet()) {
            if (!death || e.getKey().copyOnDeath()) {
                VALUES.computeIfAbsent(to, t -> new LinkedHashMap<>()).put(e.getKey(), e.getValue());
            }
        }
    }
}
