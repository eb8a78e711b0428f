// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// One entity's attribute: base value plus modifiers (by id); permanent ones are saved with the entity.
// Value = (base + sum ADD_VALUE) * (1 + sum ADD_MULTIPLIED_BASE) * product(1 + ADD_MULTIPLIED_TOTAL), clamped.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Computes the value afresh on each getValue call with the same three-step formula as the game,
 * which instead caches the value until a change marks it dirty.
 */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Consumer<Holder<Attribute>> onDirty;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<Identifier> permanent = new LinkedHashSet<>();
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<Holder<Attribute>> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }

    public void setBaseValue(double value) {
        if (value == baseValue) return;
        baseValue = value;
        onDirty.accept(attribute);
    }

    public AttributeModifier getModifier(Identifier id) { return modifiers.get(id); }

    /** The permanent modifiers (what is saved). */
    public Collection<AttributeModifier> getPermanentModifiers() {
        List<AttributeModifier> out = new ArrayList<>();
        for (Identifier id : permanent) out.add(modifiers.get(id));
        return Collections.unmodifiableList(out);
    }

    public void addTransientModifier(AttributeModifier m) {
        if (modifiers.containsKey(m.id())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(m.id(), m);
        onDirty.accept(attribute);
    }

    public void addOrUpdateTransientModifier(AttributeModifier m) {
        permanent.remove(m.id());
        modifiers.put(m.id(), m);
        onDirty.accept(attribute);
    }

    public void addPermanentModifier(AttributeModifier m) {
        addTransientModifier(m);
        permanent.add(m.id());
    }

    public boolean removeModifier(Identifier id) {
        permanent.remove(id);
        boolean had = modifiers.remove(id) != null;
        if (had) onDirty.accept(attribute);
        return had;
    }

    public double getValue() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) base += m.amount();
        double value = base;
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += base * m.amount();
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(value);
    }
}
