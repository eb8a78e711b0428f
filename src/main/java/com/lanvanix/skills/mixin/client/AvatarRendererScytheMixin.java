/*
 * Runs after the player render state is extracted: it records the player's HD model key for
 * AvatarLayer, then picks an echo frame. The source is the
 * echo preview, the skin try-on choice, or the world with Echo Warden before Cupid. The frame is
 * stored with a halo flag, and both hands are cleared when a frame is found. For the local player
 * in skin preview, the wings, head, chest, legs and feet equipment are then rewritten through
 * lanvanix$kitsune. Only without an echo frame does ScytheAnimator supply a scythe frame, which frees
 * the right hand.
 */
package com.lanvanix.skills.mixin.client;

import com.lanvanix.skills.LanvanixSkills;
import com.lanvanix.skills.client.avatar.AvatarClient;
import com.lanvanix.skills.client.avatar.AvatarHolder;
import com.lanvanix.skills.client.cupid.CupidWorld;
import com.lanvanix.skills.client.echo.EchoAnimator;
import com.lanvanix.skills.client.echo.EchoHolder;
import com.lanvanix.skills.client.echo.EchoWorld;
import com.lanvanix.skills.client.gacha.SkinPreview;
import com.lanvanix.skills.client.scythe.ScytheAnimator;
import com.lanvanix.skills.client.scythe.ScytheHolder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.scores.PlayerTeam;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Computes the echo and scythe animation frames, the halo flag and the skin preview
 * equipment while the player render state is extracted.
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererScytheMixin {

    /**
     * Static and shared by both catch blocks, so only the first failure of either kind is ever
     * logged.
     */
    @Unique private static boolean lanvanix$warned;

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("TAIL"), require = 0)
    private void lanvanix$scythe(
            Avatar entity,
            AvatarRenderState state,
            float partialTicks,
            CallbackInfo ci
    ) {
        // The HD model chosen for this player, read by AvatarLayer.
        ((AvatarHolder) state).lanvanix$setAvatar(AvatarClient.modelFor(entity));
        EchoAnimator.Frame echo = null;
        boolean me = entity == Minecraft.getInstance().player;
        // True only for the local player, compared by identity, while the skin preview is active.
        boolean tryOn = SkinPreview.active && me;
        try {
            // The echo preview outranks the skin try-on. When the try-on names no echo weapon,
            // echo stays null and the scythe path runs.
            if (EchoAnimator.previewActive && me) {
                echo = EchoAnimator.preview();
            } else if (tryOn) {
                // Skin preview on the local player: the previewed bow or dual sword decides.
                if ("echo_warden".equals(SkinPreview.bow)) echo = EchoAnimator.preview();
                else if (SkinPreview.sword != null && SkinPreview.sword.startsWith("dual_")) {
                    echo = CupidWorld.preview(SkinPreview.sword);
                }
            } else {
                // Echo Warden first, Cupid if it has nothing.
                echo = EchoWorld.frame(entity, false);
                if (echo == null) echo = CupidWorld.frame(entity, false);
            }
        } catch (Throwable t) {
            // A failed lookup counts as no echo frame, so the scythe or vanilla look is used
            // instead.
            echo = null;
            if (!lanvanix$warned) {
                lanvanix$warned = true;
                LanvanixSkills.LOGGER.error("Lanvanix Skills: Echo Warden animation failed, using the normal look", t);
            }
        }
        ((EchoHolder) state).lanvanix$setEcho(echo);
        // The halo is on for an echo frame whose inWorld is false. Otherwise it needs a team named
        // with the zs_ prefix and containing _halo: zs_red_halo qualifies, zs_red does not, and a
        // player with no team gets none.
        boolean halo = echo != null && !echo.inWorld;
        if (!halo) {
            PlayerTeam team = entity.getTeam();
            halo = team != null && team.getName().startsWith("zs_") && team.getName().contains("_halo");
        }
        ((EchoHolder) state).lanvanix$setHalo(halo);

        // An echo frame replaces the scythe and both held items.
        if (echo != null) {
            ((ScytheHolder) state).lanvanix$setScythe(null);
            // Clearing both hand item states stops vanilla from drawing held items over the echo
            // rig.
            state.rightHandItemState.clear();
            state.leftHandItemState.clear();
            // The skin preview equipment below is still applied while trying on.
            if (!tryOn) return;
        }

        ScytheAnimator.Frame f = null;
        try {
            boolean preview = SkinPreview.active && entity == Minecraft.getInstance().player;

            // Previewed wings are shown on an elytra in the chest slot.
            if (preview && SkinPreview.wings != null) {
                ItemStack el = new ItemStack(Items.ELYTRA);
                String w = SkinPreview.wings;
                // An empty wings string gives a plain elytra with no lanvanix_wings tag. Either way
                // the worn chest item is replaced.
                if (!w.isEmpty()) {
                    CompoundTag tag = new CompoundTag();
                    tag.putString("lanvanix_wings", w);
                    el.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                }
                state.chestEquipment = el;
            }

            if (preview) {
                // A null choice leaves the slot as it is. An empty choice strips the tag, and any
                // other value tags a copy or an iron fallback piece.
                state.headEquipment = lanvanix$kitsune(state.headEquipment, SkinPreview.head, "lanvanix_ears", Items.IRON_HELMET);
                state.legsEquipment = lanvanix$kitsune(state.legsEquipment, SkinPreview.legs, "lanvanix_tails", Items.IRON_LEGGINGS);

                // Foxfire goes on real chest armor only; anything else in the chest slot
                // is replaced by a stand-in chestplate.
                String fx = SkinPreview.chest;
                if (fx != null && !fx.isEmpty()) {
                    // Only an item in the CHEST_ARMOR tag is kept as the base. Anything else
                    // becomes EMPTY, so lanvanix$kitsune builds an iron chestplate marked
                    // lanvanix_preview.
                    ItemStack base = state.chestEquipment != null
                            && state.chestEquipment.is(ItemTags.CHEST_ARMOR)
                            ? state.chestEquipment : ItemStack.EMPTY;
                    state.chestEquipment = lanvanix$kitsune(base, fx, "lanvanix_foxfire", Items.IRON_CHESTPLATE);
                } else if (fx != null) {
                    // An empty choice strips lanvanix_foxfire from the worn chest item, or returns it
                    // untouched if it never had the tag.
                    state.chestEquipment = lanvanix$kitsune(state.chestEquipment, fx, "lanvanix_foxfire", Items.IRON_CHESTPLATE);
                }
                state.feetEquipment = lanvanix$kitsune(state.feetEquipment, SkinPreview.feet, "lanvanix_pet", Items.IRON_BOOTS);
            }

            // This return also skips setScythe below; the scythe was already set to null above.
            if (echo != null) return;

            // Preview calls also pass the previewed sword id and true; other players use the plain
            // overload.
            f = preview
                    ? ScytheAnimator.update(entity, state, SkinPreview.sword, true)
                    : ScytheAnimator.update(entity, state);

        } catch (Throwable t) {
            if (!lanvanix$warned) {
                lanvanix$warned = true;
                LanvanixSkills.LOGGER.error("Lanvanix Skills: scythe animation failed, using the normal look", t);
            }
            // Equipment changes made before the failure remain on the state; only the scythe frame
            // is dropped.
            f = null;
        }
        ((ScytheHolder) state).lanvanix$setScythe(f);

        // A scythe frame takes over the right hand.
        if (f != null) {
            // Only the right hand is cleared, so a left hand item still renders beside the scythe.
            state.rightHandItemState.clear();
        }
    }

    /**
     * Returns a copy of the worn piece with the preview tag set to {@code color}, or a
     * stand-in piece marked {@code lanvanix_preview} when nothing is worn. A null color keeps
     * the worn piece; an empty one removes the tag.
     */
    @Unique
    private static ItemStack lanvanix$kitsune(ItemStack real, String color, String key, Item fallback) {
        // Null means no choice for this slot, so even a null real comes back unchanged.
        if (color == null) return real;
        boolean fake = real == null || real.isEmpty();
        // Worn pieces are copied before editing. For example, nothing worn with color red, key
        // lanvanix_ears and fallback IRON_HELMET yields a new iron helmet tagged lanvanix_preview true
        // and lanvanix_ears red.
        ItemStack s = fake ? new ItemStack(fallback) : real.copy();
        CompoundTag tag = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (fake) tag.putBoolean("lanvanix_preview", true);
        if (color.isEmpty()) {
            // With nothing to remove, the original argument is returned. An empty color with
            // nothing worn therefore yields that null or empty stack, not a fallback piece.
            if (!tag.contains(key)) return real;
            tag.remove(key);
        } else {
            tag.putString(key, color);
        }
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return s;
    }
}
