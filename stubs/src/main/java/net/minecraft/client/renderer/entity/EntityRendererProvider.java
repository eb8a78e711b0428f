// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Creates an entity renderer from the shared renderer context.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are built with (one per EntityRenderDispatcher); it carries nothing yet. */
    final class Context {
    }
}
