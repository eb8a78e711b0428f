// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A multiplayer server entry (name, address); the stand-in client only plays on the integrated server.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
