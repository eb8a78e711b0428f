// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
