// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// What drives an objective's scores; only the dummy criterion (set by commands/code) exists here.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy");

    private final String name;

    public ObjectiveCriteria(String name) { this.name = name; }

    public enum RenderType { INTEGER, HEARTS }
}
