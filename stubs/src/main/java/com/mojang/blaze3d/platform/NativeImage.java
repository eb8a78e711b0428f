// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// An image in memory: ARGB pixels in an int array. read() decodes PNG (or any format javax.imageio knows).
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    /**
     * useCalloc is ignored: the array always starts zeroed, whereas in Minecraft false allocates
     * native memory that is not cleared.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public NativeImage(int width, int height) { this(width, height, true); }

    public static NativeImage read(byte[] bytes) throws IOException { return read(new ByteArrayInputStream(bytes)); }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage b = ImageIO.read(in);
        if (b == null) throw new IOException("Could not load image: unknown format");
        NativeImage img = new NativeImage(b.getWidth(), b.getHeight(), false);
        b.getRGB(0, 0, img.width, img.height, img.pixels, 0, img.width);
        return img;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return x + y * width;
    }

    /** The ARGB colour at x, y. */
    public int getPixel(int x, int y) { return pixels[index(x, y)]; }

    public void setPixel(int x, int y, int argb) { pixels[index(x, y)] = argb; }

    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) setPixel(i, j, argb);
    }

    /** A copy of all pixels, row by row. */
    public int[] getPixels() { return pixels.clone(); }

    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) throw new IllegalArgumentException("Image size mismatch");
        pixels = other.pixels.clone();
    }

    @Override public void close() { pixels = null; }
}
