// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Ids of the vanilla HUD layers (HudElementRegistry starts with these, in this order).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    private VanillaHudElements() {}

    public static final Identifier HOTBAR = Identifier.withDefaultNamespace("hotbar");
    public static final Identifier INFO_BAR = Identifier.withDefaultNamespace("info_bar");
    public static final Identifier EXPERIENCE_LEVEL = Identifier.withDefaultNamespace("experience_level");
}
