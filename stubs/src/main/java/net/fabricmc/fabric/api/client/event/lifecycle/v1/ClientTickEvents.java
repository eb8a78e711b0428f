// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

public class ClientTickEvents {
}
