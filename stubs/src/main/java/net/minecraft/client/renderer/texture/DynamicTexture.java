// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A texture drawn from a NativeImage the code changes; upload() takes a snapshot of the pixels (the "GPU" copy).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final String label;
    private NativeImage pixels;
    private int[] uploaded;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.label = label.get();
        this.pixels = image;
        upload();
    }

    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        this.label = label;
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    public NativeImage getPixels() { return pixels; }

    public void setPixels(NativeImage image) {
        if (pixels != null) pixels.close();
        pixels = image;
    }

    public void upload() {
        if (pixels == null) throw new IllegalStateException("Trying to upload disposed texture " + label);
        uploaded = pixels.getPixels();
        uploads++;
    }

    public String getLabel() { return label; }
    /** How many times the pixels were uploaded; the last upload's pixels. */
    public int uploadCount() { return uploads; }
    public int[] uploadedPixels() { return uploaded; }

    @Override public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }

    @Override public String toString() { return "DynamicTexture[" + label + "]"; }
}
