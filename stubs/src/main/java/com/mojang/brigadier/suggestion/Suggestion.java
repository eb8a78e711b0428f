// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// One completion: the text that replaces the input from start on.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {}
