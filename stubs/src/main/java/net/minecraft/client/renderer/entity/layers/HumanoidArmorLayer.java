// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Draws worn armor (items in the head/chest/leg/foot armor tags) over the matching model parts,
// one renderArmorPiece call per slot, textured by the armor's material (iron_helmet -> iron).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Submits each worn armor piece onto the parent model's own parts, in the order chest, legs, feet,
 * then head.
 */
public class HumanoidArmorLayer<S extends HumanoidRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    public HumanoidArmorLayer(RenderLayerParent<S, M> renderer) { super(renderer); }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        renderArmorPiece(poseStack, collector, state.chestEquipment, EquipmentSlot.CHEST, light, state);
        renderArmorPiece(poseStack, collector, state.legsEquipment, EquipmentSlot.LEGS, light, state);
        renderArmorPiece(poseStack, collector, state.feetEquipment, EquipmentSlot.FEET, light, state);
        renderArmorPiece(poseStack, collector, state.headEquipment, EquipmentSlot.HEAD, light, state);
    }

    private void renderArmorPiece(PoseStack poseStack, SubmitNodeCollector collector, ItemStack stack,
                                  EquipmentSlot slot, int light, S state) {
        TagKey<Item> tag = switch (slot) {
            case HEAD -> ItemTags.HEAD_ARMOR;
            case CHEST -> ItemTags.CHEST_ARMOR;
            case LEGS -> ItemTags.LEG_ARMOR;
            case FEET -> ItemTags.FOOT_ARMOR;
            default -> null;
        };
        if (tag == null || stack == null || stack.isEmpty() || !stack.is(tag)) return;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Unlike the game, which takes the texture from the item's equipment asset and draws
        // separate armor models with trims and glint, this stub takes the material from the item
        // id, so iron_helmet gives iron.
        String material = id.getPath().substring(0, id.getPath().lastIndexOf('_'));
        Identifier texture = Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/entity/equipment/"
                + (slot == EquipmentSlot.LEGS ? "humanoid_leggings/" : "humanoid/") + material + ".png");
        RenderType type = RenderTypes.armorCutoutNoCull(texture);
        M m = getParentModel();
        List<ModelPart> parts = switch (slot) {
            case HEAD -> List.of(m.head);
            case CHEST -> List.of(m.body, m.rightArm, m.leftArm);
            case LEGS -> List.of(m.body, m.rightLeg, m.leftLeg);
            default -> List.of(m.rightLeg, m.leftLeg);
        };
        for (ModelPart part : parts) collector.submitModelPart(part, poseStack, type, light, OverlayTexture.NO_OVERLAY);
    }
}
