// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A typed character (one code point) handed to the focused widget.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() { return Character.toString(codepoint); }
}
