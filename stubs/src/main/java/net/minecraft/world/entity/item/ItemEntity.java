// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A dropped stack: age, pickup delay, picked up by a player within reach once the delay is over,
// despawns after 5 minutes.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
        setYRot(getRandom().nextFloat() * 360.0f);
        setDeltaMovement(getRandom().nextDouble() * 0.2 - 0.1, 0.2, getRandom().nextDouble() * 0.2 - 0.1);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public int getAge() { return age; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    @Override
    public void tick() {
        if (item.isEmpty()) { discard(); return; }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (age != -32768) age++;
        if (age >= LIFETIME) { discard(); return; }
        if (pickupDelay == 0) {
            // Here the dropped item looks for players itself. In the game, pickup comes from the
            // player touching the item, and dropped items also merge with nearby matching stacks;
            // this stub does no merging.
            for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0),
                    p -> p.isAlive() && !p.isSpectator())) {
                playerTouch(p);
                if (isRemoved()) break;
            }
        }
    }

    /** Moves as much of the stack as fits into the player's inventory. */
    public void playerTouch(Player player) {
        if (pickupDelay > 0 || isRemoved()) return;
        // Unlike the game, there is no owner check, no pickup statistic and no take animation.
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        out.putInt("Age", age);
        out.putInt("PickupDelay", pickupDelay);
        if (!item.isEmpty()) out.store("Item", ItemStack.CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        age = in.getIntOr("Age", age);
        pickupDelay = in.getIntOr("PickupDelay", pickupDelay);
        in.read("Item", ItemStack.CODEC).ifPresent(s -> item = s);
    }
}
