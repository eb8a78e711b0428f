// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player: profile, inventory (also its equipment), ender chest, hunger, experience level and open menu;
// saves its inventory, ender chest and experience level with the entity data; statistics are kept by
// the server player (awardStat does nothing here).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.scores.ScoreHolder;

public abstract class Player extends net.minecraft.world.entity.Avatar implements ScoreHolder {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    protected FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public FishingHook fishing;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventoryMenu = new InventoryMenu(inventory, true, this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.name()); }

    @Override
    public String getScoreboardName() { return gameProfile.name(); }

    public Inventory getInventory() { return inventory; }

    public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }

    public FoodData getFoodData() { return foodData; }

    /** Hunger from exertion (the game's costs: 0.005 a block broken, 0.1 an attack ...); none for creative or spectators. */
    public void causeFoodExhaustion(float amount) { if (!getAbilities().invulnerable) foodData.addExhaustion(amount); }

    /** Eating needs room in the food bar, unless the food can always be eaten or the player is invulnerable. */
    public boolean canEat(boolean canAlwaysEat) { return canAlwaysEat || getAbilities().invulnerable || foodData.getFoodLevel() < 20; }

    public void awardStat(Stat<?> stat, int amount) {}

    public void awardStat(Identifier custom, int amount) { awardStat(Stats.CUSTOM.get(custom), amount); }

    /** A jump: the jump statistic and its hunger (more when sprinting). */
    @Override
    public void jumpFromGround() {
        super.jumpFromGround();
        awardStat(Stats.JUMP, 1);
        causeFoodExhaustion(isSprinting() ? 0.2f : 0.05f);
    }

    /**
     * A walk of the player's own (not a teleport) by dx, dy, dz: the distance statistic for how the player
     * went (in water: on or under it; on the ground: sprinting, crouching or walking), in centimetres, and
     * the hunger it costs (0.01 a metre in water, 0.1 a metre sprinting).
     */
    public void checkMovementStatistics(double dx, double dy, double dz) {
        if (isPassenger()) return;
        int flat = Math.round((float) Math.sqrt(dx * dx + dz * dz) * 100.0f);
        if (isInWater()) {
            boolean under = level().getFluidState(BlockPos.containing(getEyePosition())).toString().contains("water");
            awardStat(under ? Stats.WALK_UNDER_WATER_ONE_CM : Stats.WALK_ON_WATER_ONE_CM, flat);
            causeFoodExhaustion(0.0001f * flat);
        } else if (onGround()) {
            awardStat(isSprinting() ? Stats.SPRINT_ONE_CM : isCrouching() ? Stats.CROUCH_ONE_CM : Stats.WALK_ONE_CM, flat);
            if (isSprinting()) causeFoodExhaustion(0.001f * flat);
        }
    }

    private final Abilities abilities = new Abilities();

    /** The abilities, kept in line with the game mode: creative may fly and builds instantly, spectators fly. */
    public Abilities getAbilities() {
        boolean creative = isCreative(), spectator = isSpectator();
        abilities.instabuild = creative;
        abilities.invulnerable = creative || spectator;
        abilities.mayfly = creative || spectator;
        abilities.mayBuild = !spectator;
        if (spectator) abilities.flying = true;
        else if (!abilities.mayfly) abilities.flying = false;
        return abilities;
    }

    public abstract boolean isCreative();

    public abstract boolean isSpectator();

    /** Creative players place blocks and use items without using them up. */
    public boolean hasInfiniteMaterials() { return isCreative(); }

    /** A melee hit with the player's attack damage (its ATTACK_DAMAGE attribute). */
    public void attack(Entity target) {
        if (level() instanceof ServerLevel level)
            target.hurtServer(level, damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        causeFoodExhaustion(0.1f);
    }

    /** Sneaking makes a right-click act on the held item instead of the clicked block. */
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    public void stopFallFlying() { setFallFlying(false); }

    /** Back to the player's own inventory view. */
    public void closeContainer() { containerMenu = inventoryMenu; }

    /** Equipment lives in the inventory: the selected hotbar slot is the main hand. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        int i = Inventory.slotOf(slot, inventory.getSelectedSlot());
        return i < 0 ? ItemStack.EMPTY : inventory.getItem(i);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        int i = Inventory.slotOf(slot, inventory.getSelectedSlot());
        if (i >= 0) inventory.setItem(i, stack);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        saveSlots(out.childrenList("Inventory"), inventory);
        saveSlots(out.childrenList("EnderItems"), enderChestInventory);
        out.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        out.putInt("XpLevel", experienceLevel);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        loadSlots(in.childrenListOrEmpty("Inventory"), inventory);
        loadSlots(in.childrenListOrEmpty("EnderItems"), enderChestInventory);
        inventory.setSelectedSlot(in.getIntOr("SelectedItemSlot", inventory.getSelectedSlot()));
        experienceLevel = in.getIntOr("XpLevel", experienceLevel);
    }

    /** Each non-empty slot as {Slot, item}. */
    private static void saveSlots(ValueOutput.ValueOutputList list, Container c) {
        for (int i = 0; i < c.getContainerSize(); i++) {
            if (c.getItem(i).isEmpty()) continue;
            ValueOutput o = list.addChild();
            o.putInt("Slot", i);
            o.store("item", ItemStack.CODEC, c.getItem(i));
        }
    }

    private static void loadSlots(ValueInput.ValueInputList list, Container c) {
        for (ValueInput o : list) o.read("item", ItemStack.CODEC).ifPresent(s -> c.setItem(o.getIntOr("Slot", -1), s));
    }
}
