// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A texture the TextureManager holds under an id.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    private boolean closed;

    public boolean isClosed() { return closed; }

    @Override public void close() { closed = true; }
}
