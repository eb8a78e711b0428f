// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player's world actions as the game runs them, with the Fabric events the real game fires at
// each step: breaking a block (AttackBlockCallback, then PlayerBlockBreakEvents BEFORE / AFTER /
// CANCELED), using a block (UseBlockCallback, then opening a container or workstation), using an item
// (UseItemCallback, then eating, putting armour on, fishing, or shooting a bow, crossbow or trident), using and attacking
// entities (UseEntityCallback / AttackEntityCallback, then the attack).
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    /** Left-clicks (AttackBlockCallback) and breaks the block as the player: drops unless creative; false when cancelled or air. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || player.isSpectator()) return false;
        if (AttackBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, pos, Direction.UP) != InteractionResult.PASS) return false;
        BlockEntity be = level.getBlockEntity(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, be)) {
            PlayerBlockBreakEvents.CANCELED.invoker().onBlockBreakCanceled(level, player, pos, state, be);
            return false;
        }
        level.destroyBlock(pos, !player.isCreative(), player);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, be);
        return true;
    }

    /** Right-click on the given face of a block. */
    public InteractionResult useItemOn(InteractionHand hand, BlockPos pos, Direction face) {
        ServerLevel level = player.level();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
        InteractionResult r = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (r != InteractionResult.PASS) return r;
        if (player.isSecondaryUseActive()) return InteractionResult.PASS;
        MenuProvider menu = level.getBlockEntity(pos) instanceof MenuProvider be ? be : level.getBlockState(pos).getMenuProvider(level, pos);
        if (menu != null) {
            player.openMenu(menu);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /**
     * Right-click in the air with the item in hand: food starts being eaten; a bow or crossbow shoots
     * an arrow from the inventory (creative needs none) and a trident is thrown, each as a full draw
     * released at once.
     */
    public InteractionResult useItem(InteractionHand hand) {
        InteractionResult r = UseItemCallback.EVENT.invoker().interact(player, player.level(), hand);
        if (r != InteractionResult.PASS) return r;
        ItemStack held = player.getItemInHand(hand);
        if (held.is(Items.BOW) || held.is(Items.CROSSBOW) || held.is(Items.TRIDENT)) return shoot(held);
        if (held.is(Items.FISHING_ROD)) {   // cast the bobber, or reel it back in
            if (player.fishing != null) player.fishing.retrieve(held);
            else player.level().addFreshEntity(new FishingHook(player, player.level(), 0, 0));
            return InteractionResult.SUCCESS;
        }
        EquipmentSlot armor = held.is(ItemTags.HEAD_ARMOR) ? EquipmentSlot.HEAD : held.is(ItemTags.CHEST_ARMOR) || held.is(Items.ELYTRA) ? EquipmentSlot.CHEST
                : held.is(ItemTags.LEG_ARMOR) ? EquipmentSlot.LEGS : held.is(ItemTags.FOOT_ARMOR) ? EquipmentSlot.FEET : null;
        if (armor != null) {   // armour is put on, swapping with what was worn
            ItemStack worn = player.getItemBySlot(armor);
            player.setItemSlot(armor, held);
            player.setItemInHand(hand, worn);
            return InteractionResult.SUCCESS;
        }
        if (player.getItemInHand(hand).has(DataComponents.FOOD)) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    private InteractionResult shoot(ItemStack weapon) {
        AbstractArrow shot;
        if (weapon.is(Items.TRIDENT)) {
            shot = new ThrownTrident(player.level(), player, weapon);
            if (!player.hasInfiniteMaterials()) weapon.shrink(1);
        } else {
            Inventory inv = player.getInventory();
            int ammo = -1;
            for (int i = 0; i < inv.getContainerSize() && ammo < 0; i++) if (inv.getItem(i).is(Items.ARROW)) ammo = i;
            if (ammo < 0 && !player.hasInfiniteMaterials()) return InteractionResult.FAIL;
            if (ammo >= 0 && !player.hasInfiniteMaterials()) inv.getItem(ammo).shrink(1);
            shot = new Arrow(player.level(), player, weapon);
            shot.setCritArrow(true);
        }
        shot.shootFromRotation(player, player.getXRot(), player.getYRot(), 0f, weapon.is(Items.TRIDENT) ? 2.5f : 3.0f, 0f);
        player.level().addFreshEntity(shot);
        return InteractionResult.SUCCESS;
    }

    public InteractionResult interact(Entity target, InteractionHand hand) {
        EntityHitResult hit = new EntityHitResult(target);
        InteractionResult r = UseEntityCallback.EVENT.invoker().interact(player, player.level(), hand, target, hit);
        if (r != InteractionResult.PASS) return r;
        return target.interact(player, hand);
    }

    /** Left-click on an entity: the attack deals the player's attack damage. */
    public void attack(Entity target) {
        InteractionResult r = AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, target, new EntityHitResult(target));
        if (r != InteractionResult.PASS) return;
        if (target instanceof LivingEntity) player.attack(target);
    }
}
