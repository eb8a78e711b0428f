// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// What clicking a piece of chat text does (kept as data on the Style).
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {}

    record SuggestCommand(String command) implements ClickEvent {}

    record CopyToClipboard(String value) implements ClickEvent {}
}
