// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
