// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player-shaped NPC: keeps its description line, skin texture name and whether it can be pushed.
package net.minecraft.world.entity.decoration;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Mannequin extends LivingEntity {
    private Component description;
    private String texture;
    private boolean immovable;

    public Mannequin(EntityType<? extends Mannequin> type, Level level) { super(type, level); }

    public Component getDescription() { return description; }
    public boolean isImmovable() { return immovable; }

    @Override protected boolean canMove() { return !immovable; }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        if (description != null) out.store("description", ComponentSerialization.CODEC, description);
        // Only a texture name is kept under "profile"; the game's mannequin stores a whole player
        // profile there.
        if (texture != null) out.child("profile").putString("texture", texture);
        out.putBoolean("immovable", immovable);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        in.read("description", ComponentSerialization.CODEC).ifPresent(c -> description = c);
        in.child("profile").ifPresent(p -> texture = p.getStringOr("texture", texture));
        immovable = in.getBooleanOr("immovable", immovable);
    }
}
