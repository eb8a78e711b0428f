// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Counts the bytes and nesting depth read so far; reading fails past the quota or depth 512.
package net.minecraft.nbt;

import java.io.IOException;

public class NbtAccounter {
    private static final int MAX_DEPTH = 512;
    private final long quota;
    private long usage;
    private int depth;

    private NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    public void accountBytes(long bytes) throws IOException {
        usage += bytes;
        if (usage > quota) throw new IOException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }

    public void pushDepth() throws IOException {
        if (++depth > MAX_DEPTH) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
    }

    public void popDepth() { depth--; }
}
