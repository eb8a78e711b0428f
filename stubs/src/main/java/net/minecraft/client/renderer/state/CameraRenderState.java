// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The camera's part of a frame's render state; the stand-in renders without a camera.
package net.minecraft.client.renderer.state;

public class CameraRenderState {
}
