// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Generation stage of a chunk; the stand-in's chunks are always complete.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
