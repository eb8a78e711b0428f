// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Renders one kind of entity in two steps: extractRenderState copies what a frame needs from the
// entity into a render state, submit turns the state into submissions on a SubmitNodeCollector.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.state.CameraRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.outlineColor = 0;
        state.lightCoords = 0x00F000F0; // the stand-in's levels have no light map: full sky light
        state.shadowPieces.clear();
        if (entity.onGround()) state.shadowPieces.add(new EntityRenderState.ShadowPiece(0, 0, 0, 1f));
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
