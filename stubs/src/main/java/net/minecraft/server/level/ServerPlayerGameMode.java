// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player's world actions as the game runs them, with the Fabric events the real game fires at
// each step: breaking a block (AttackBlockCallback, then PlayerBlockBreakEvents BEFORE / AFTER /
// CANCELED), using a block (UseBlockCallback, then opening a container or workstation, or bone meal on a crop),
// using an item (UseItemCallback, then eating, putting armour on, fishing, drawing a crossbow, or shooting a bow,
// loaded crossbow or trident), using and attacking entities (UseEntityCallback / AttackEntityCallback, then the attack).
// Each counts its statistics (block mined, item used) as the game does.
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
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    /** Left-clicks (AttackBlockCallback) and breaks the block as the player: unless creative it drops, counts as mined and makes hungry; false when cancelled or air. */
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
        if (!player.isCreative()) {
            player.awardStat(Stats.BLOCK_MINED.get(state.getBlock()), 1);
            player.causeFoodExhaustion(0.005f);
        }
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
        ItemStack held = player.getItemInHand(hand);
        BlockState state = level.getBlockState(pos);
        if (held.is(Items.BONE_MEAL) && state.getBlock() instanceof CropBlock crop && !crop.isMaxAge(state)) {   // grows 2 to 5 stages
            level.setBlockAndUpdate(pos, state.setValue(CropBlock.AGE, Math.min(crop.getMaxAge(), crop.getAge(state) + 2 + level.getRandom().nextInt(4))));
            player.awardStat(Stats.ITEM_USED.get(Items.BONE_MEAL), 1);
            if (!player.hasInfiniteMaterials()) held.shrink(1);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /**
     * Right-click in the air with the item in hand: food starts being eaten (when the player can eat); an
     * unloaded crossbow starts its draw (held until loaded, see LivingEntity); a bow shoots an arrow from the
     * inventory (creative needs none), a loaded crossbow its loaded arrow, and a trident is thrown, each as a full
     * draw released at once. What succeeds counts as the item used (food once eaten).
     */
    public InteractionResult useItem(InteractionHand hand) {
        InteractionResult r = UseItemCallback.EVENT.invoker().interact(player, player.level(), hand);
        if (r != InteractionResult.PASS) return r;
        ItemStack held = player.getItemInHand(hand);
        var used = Stats.ITEM_USED.get(held.getItem());   // taken first: a thrown trident leaves the hand
        r = use(hand, held);
        if (r == InteractionResult.SUCCESS) player.awardStat(used, 1);
        return r;
    }

    private InteractionResult use(InteractionHand hand, ItemStack held) {
        if (held.is(Items.CROSSBOW) && !CrossbowItem.isCharged(held)) {
            if (CrossbowItem.arrowSlot(player) < 0 && !player.hasInfiniteMaterials()) return InteractionResult.FAIL;
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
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
        if (held.has(DataComponents.FOOD)) {
            if (!player.canEat(held.get(DataComponents.FOOD).canAlwaysEat())) return InteractionResult.FAIL;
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
            int ammo = CrossbowItem.arrowSlot(player);
            if (weapon.is(Items.CROSSBOW)) weapon.remove(DataComponents.CHARGED_PROJECTILES);
            else if (ammo < 0 && !player.hasInfiniteMaterials()) return InteractionResult.FAIL;
            else if (ammo >= 0 && !player.hasInfiniteMaterials()) player.getInventory().getItem(ammo).shrink(1);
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
