// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A change to an attribute, identified by id: add to the base, add base*amount, or multiply the total by 1+amount.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    public enum Operation { ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL }
}
