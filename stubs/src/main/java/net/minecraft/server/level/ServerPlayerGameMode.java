// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player's world actions as the game runs them, with the Fabric events the real game fires at
// each step: breaking a block (PlayerBlockBreakEvents BEFORE / AFTER / CANCELED), using a block
// (UseBlockCallback, then opening a container), using an item (UseItemCallback, then eating), using
// and attacking entities (UseEntityCallback / AttackEntityCallback, then the attack).
package net.minecraft.server.level;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    /** Breaks the block as the player: drops unless creative; false when cancelled or air. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || player.isSpectator()) return false;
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
        if (!player.isSecondaryUseActive() && level.getBlockEntity(pos) instanceof MenuProvider menu) {
            player.openMenu(menu);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** Right-click in the air with the item in hand: food starts being eaten. */
    public InteractionResult useItem(InteractionHand hand) {
        InteractionResult r = UseItemCallback.EVENT.invoker().interact(player, player.level(), hand);
        if (r != InteractionResult.PASS) return r;
        if (player.getItemInHand(hand).has(DataComponents.FOOD)) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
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
