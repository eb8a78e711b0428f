// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class VertexConsumer {
}
