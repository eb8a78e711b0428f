// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// What hovering a piece of chat text shows (kept as data on the Style).
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
