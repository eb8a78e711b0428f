// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A status effect kind (speed, poison ...); what it does is applied by LivingEntity's tick.
package net.minecraft.world.effect;

public class MobEffect {
    protected MobEffect() {}
}
