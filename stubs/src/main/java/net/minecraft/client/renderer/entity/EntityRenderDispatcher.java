// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Finds the renderer for an entity or render state. Only players (avatars) have renderers here: one
// AvatarRenderer per arm width, created on first use, when Fabric's
// LivingEntityRenderLayerRegistrationCallback fires for it. describe() renders an entity into a
// recording collector and returns printable lines (the console's `render NAME`).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.ItemStack;

/**
 * Finds player renderers, one per arm width, building each on first request and running Fabric's
 * layer registration callback for it, and describe() renders a player into a recording collector
 * to list what was submitted; unlike the game, which builds every entity's renderer on resource
 * reload, this stub builds renderers lazily and has none for other entity types.
 */
public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context();
    private final Map<PlayerModelType, AvatarRenderer<Avatar>> avatarRenderers = new EnumMap<>(PlayerModelType.class);
    private final FirstPersonHandsAndItemsRenderer firstPerson = new FirstPersonHandsAndItemsRenderer(this);

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Unlike the game, any non-player entity throws IllegalArgumentException here.
        if (!(entity instanceof Avatar avatar)) {
            throw new IllegalArgumentException("The stand-in has no renderer for " + entity.getType());
        }
        return (EntityRenderer) avatarRenderer(modelType(avatar));
    }

    public AvatarRenderer<?> getRenderer(AvatarRenderState state) {
        // A state with no skin falls back to the wide model.
        return avatarRenderer(state.skin != null ? state.skin.model() : PlayerModelType.WIDE);
    }

    private static PlayerModelType modelType(Avatar avatar) {
        return avatar instanceof AbstractClientPlayer p && p.getSkin() != null ? p.getSkin().model() : PlayerModelType.WIDE;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private AvatarRenderer<Avatar> avatarRenderer(PlayerModelType type) {
        AvatarRenderer<Avatar> renderer = avatarRenderers.get(type);
        if (renderer == null) {
            AvatarRenderer<Avatar> created = new AvatarRenderer<>(context, type == PlayerModelType.SLIM);
            avatarRenderers.put(type, created);
            // The callback fires before the new renderer is returned, so any layers it adds come
            // after the built-in armor and held-item layers.
            LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers(EntityType.PLAYER, created,
                    layer -> created.addLayer((RenderLayer) layer), context);
            renderer = created;
        }
        return renderer;
    }

    /**
     * Renders a player through its AvatarRenderer (extractRenderState, then submit, which poses the
     * model and runs every layer) and returns what was submitted, one line per submission, tagged
     * with the layer that made it. For the client's own player the first-person hands pass follows.
     */
    public List<String> describe(Entity entity, float partialTick) {
        List<String> out = new ArrayList<>();
        if (!(entity instanceof Avatar avatar)) {
            out.add("render: " + entity.getName().getString() + " is not a player; the stand-in renders players only");
            return out;
        }
        AvatarRenderer<Avatar> renderer = avatarRenderer(modelType(avatar));
        AvatarRenderState state = renderer.createRenderState(avatar, partialTick);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        collector.beginLayer("AvatarRenderer");   // what the renderer submits before its body
        renderer.submit(state, new PoseStack(), collector, new net.minecraft.client.renderer.state.CameraRenderState());
        out.add(String.format(Locale.ROOT, "render %s: AvatarRenderer (%s) id %d at %.2f %.2f %.2f, body rot %.1f, scale %.2f, pose %s%s%s",
                entity.getName().getString(), renderer.isSlim() ? "slim" : "wide", state.id, state.x, state.y, state.z,
                state.bodyRot, state.scale, state.pose, state.isInvisible ? ", invisible" : "",
                state.isCrouching ? ", crouching" : ""));
        out.add("  skin " + renderer.getTextureLocation(state) + ", worn: head " + item(state.headEquipment) + ", chest "
                + item(state.chestEquipment) + ", legs " + item(state.legsEquipment) + ", feet " + item(state.feetEquipment)
                + ", right hand " + item(state.rightHandItemState.stack()) + ", left hand " + item(state.leftHandItemState.stack()));
        out.add("  layers: " + String.join(", ", layerNames(renderer)));
        PlayerModel m = renderer.getModel();
        out.add("  posed: " + part(m.head) + " " + part(m.body) + " " + part(m.rightArm) + " " + part(m.leftArm) + " "
                + part(m.rightLeg) + " " + part(m.leftLeg));
        for (SubmitNodeCollector.Submission s : collector.submissions()) out.add("  " + s);
        if (collector.submissions().isEmpty()) out.add("  (nothing submitted)");

        // Only the client's own player gets the first-person hands pass.
        if (entity == Minecraft.getInstance().player) {
            PlayerRenderState playerState = new PlayerRenderState();
            playerState.avatarRenderState = state;
            FirstPersonHandsAndItemsRenderState hands = new FirstPersonHandsAndItemsRenderState();
            hands.mainHandItem = avatar.getMainHandItem().copy();
            hands.offHandItem = avatar.getOffhandItem().copy();
            if (state.currentSwing != null && state.currentSwing.hand() == net.minecraft.world.InteractionHand.MAIN_HAND) {
                hands.attackAnim = state.swingAnimation;
            }
            SubmitNodeCollector fp = new SubmitNodeCollector();
            fp.beginLayer("first person");
            firstPerson.submitHandsWithItems(0f, new PoseStack(), fp, playerState, hands);
            out.add("  first person:");
            for (SubmitNodeCollector.Submission s : fp.submissions()) out.add("  " + s);
            if (fp.submissions().isEmpty()) out.add("  (nothing submitted)");
        }
        return out;
    }

    private static List<String> layerNames(AvatarRenderer<Avatar> renderer) {
        List<String> names = new ArrayList<>();
        for (RenderLayer<?, ?> l : renderer.layers()) names.add(l.getClass().getSimpleName());
        return names;
    }

    private static String item(ItemStack stack) {
        return stack == null || stack.isEmpty() ? "-" : String.valueOf(stack.getItem());
    }

    private static String part(ModelPart p) {
        String s = String.format(Locale.ROOT, "%s(rot %.2f %.2f %.2f", p.name(), p.xRot, p.yRot, p.zRot);
        if (p.xScale != 1f || p.yScale != 1f || p.zScale != 1f) {
            s += String.format(Locale.ROOT, " scale %.2f %.2f %.2f", p.xScale, p.yScale, p.zScale);
        }
        return s + (p.visible ? ")" : " hidden)");
    }
}
