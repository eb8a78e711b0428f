// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Collects what renderers and layers submit for a frame. Nothing is drawn: each submission runs
// its geometry through a recording BufferBuilder right away (with a copy of the current pose) and
// is kept with the layer that made it, its kind, render type and vertex count.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public class SubmitNodeCollector {
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer buffer);
    }

    /** One submission: the layer that made it, what it was, its render type (null for items). */
    public record Submission(String layer, String kind, RenderType type, int vertices, String detail) {
        @Override
        public String toString() {
            return "[" + layer + "] " + kind + (type == null ? "" : " " + type) + (detail.isEmpty() ? "" : " " + detail);
        }
    }

    private final List<Submission> submissions = new ArrayList<>();
    private String layer = "-";

    /** Names the layer whose submissions follow (the renderer calls this before each layer). */
    public void beginLayer(String name) { this.layer = name; }

    public List<Submission> submissions() { return submissions; }

    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        BufferBuilder buffer = new BufferBuilder();
        renderer.render(poseStack.last().copy(), buffer);
        submissions.add(new Submission(layer, "custom", type, buffer.vertexCount(), buffer.describe()));
    }

    /** A whole model in its current pose. */
    public void submitModel(EntityModel<?> model, PoseStack poseStack, RenderType type, int light, int overlay, int outlineColor) {
        BufferBuilder buffer = new BufferBuilder();
        List<String> drawn = new ArrayList<>();
        model.root().render(poseStack, buffer, light, overlay, -1, drawn);
        submissions.add(new Submission(layer, "model " + model.getClass().getSimpleName(), type, buffer.vertexCount(),
                buffer.describe() + " parts " + String.join(",", drawn) + (outlineColor != 0 ? " outline" : "")));
    }

    /** One part (and its children) in its current pose. */
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType type, int light, int overlay) {
        BufferBuilder buffer = new BufferBuilder();
        List<String> drawn = new ArrayList<>();
        part.render(poseStack, buffer, light, overlay, -1, drawn);
        submissions.add(new Submission(layer, "part " + part.name(), type, buffer.vertexCount(),
                buffer.describe() + " parts " + String.join(",", drawn)));
    }

    public void submitItem(PoseStack poseStack, ItemStack stack, int light) {
        org.joml.Vector3f at = poseStack.last().pose().getTranslation(new org.joml.Vector3f());
        submissions.add(new Submission(layer, "item " + BuiltInRegistries.ITEM.getKey(stack.getItem())
                + (stack.getCount() != 1 ? " x" + stack.getCount() : ""), null, 0,
                String.format(java.util.Locale.ROOT, "at (%.2f %.2f %.2f)", at.x, at.y, at.z)));
    }
}
