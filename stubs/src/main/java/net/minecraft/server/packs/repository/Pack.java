// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A resource pack the repository knows: id, title and where it comes from.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;

public class Pack {
    private final String id;
    private final Component title;
    private final boolean required;

    public Pack(String id, Component title, boolean required) {
        this.id = id;
        this.title = title;
        this.required = required;
    }

    public String getId() { return id; }
    public Component getTitle() { return title; }
    public boolean isRequired() { return required; }

    @Override public String toString() { return id; }
}
