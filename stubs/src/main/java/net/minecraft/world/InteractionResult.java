// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Outcome of a use/attack interaction; callbacks return one of the constants.
package net.minecraft.world;

public final class InteractionResult {
    public static final InteractionResult SUCCESS = new InteractionResult("SUCCESS", true);
    public static final InteractionResult CONSUME = new InteractionResult("CONSUME", true);
    public static final InteractionResult FAIL = new InteractionResult("FAIL", false);
    public static final InteractionResult PASS = new InteractionResult("PASS", false);

    private final String name;
    private final boolean consumes;

    private InteractionResult(String name, boolean consumes) { this.name = name; this.consumes = consumes; }

    public boolean consumesAction() { return consumes; }

    @Override
    public String toString() { return name; }
}
