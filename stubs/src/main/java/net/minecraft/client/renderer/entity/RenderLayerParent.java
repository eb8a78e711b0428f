// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A renderer that layers attach to: it owns the model the layers read part poses from.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public interface RenderLayerParent<S extends EntityRenderState, M extends EntityModel<? super S>> {
    M getModel();
}
