// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Base of entity models: a root part tree posed from a render state by setupAnim.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<T extends EntityRenderState> {
    protected final ModelPart root;

    protected EntityModel(ModelPart root) { this.root = root; }

    public ModelPart root() { return root; }

    /** Starts every frame from the initial pose; subclasses pose the parts after this. */
    public void setupAnim(T state) { root.resetPose(); }
}
