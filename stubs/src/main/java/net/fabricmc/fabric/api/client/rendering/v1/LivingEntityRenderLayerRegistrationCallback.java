// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Fired when a living entity renderer is created (the stand-in creates the player renderers on
// first use, one per arm width, with EntityType.PLAYER); listeners attach layers through the helper.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = EventFactory.createArrayBacked(
            LivingEntityRenderLayerRegistrationCallback.class,
            listeners -> (type, renderer, helper, context) -> {
                for (LivingEntityRenderLayerRegistrationCallback l : listeners) l.registerRenderLayers(type, renderer, helper, context);
            });

    void registerRenderLayers(EntityType<? extends LivingEntity> entityType, LivingEntityRenderer<?, ?, ?> entityRenderer,
                              RegistrationHelper registrationHelper, EntityRendererProvider.Context context);

    @FunctionalInterface
    interface RegistrationHelper {
        /** Adds the layer to the renderer being created, after its own layers. */
        void register(RenderLayer<? extends LivingEntityRenderState, ?> renderLayer);
    }
}
