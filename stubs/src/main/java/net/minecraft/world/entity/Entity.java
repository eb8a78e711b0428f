// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Anything in a level: id/UUID, type, position/rotation/motion, tags, name, flags, riding, attachments, save/load.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.impl.attachment.AttachmentStore;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Nameable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements Nameable, AttachmentTarget {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    public int tickCount;
    /** Set when the motion changed outside the entity's own tick (sent to clients in the game). */
    public boolean needsSync;
    public double fallDistance;
    private boolean onGround, shiftKeyDown, sprinting, glowing, noGravity, silent, invulnerable, customNameVisible;
    private int remainingFireTicks, ticksFrozen;
    private Component customName;
    private final Set<String> tags = new LinkedHashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // ---- identity ----

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getScoreboardName() { return getStringUUID(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }

    // ---- position, rotation, motion ----

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return Mth.floor(x); }
    public int getBlockY() { return Mth.floor(y); }
    public int getBlockZ() { return Mth.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    /** The block the entity stands on. */
    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        positionPassengers();
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    /** Moves within or across levels; in another level the entity is re-created there, as in the game. */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean setCamera) {
        if (relatives.contains(Relative.X)) x += this.x;
        if (relatives.contains(Relative.Y)) y += this.y;
        if (relatives.contains(Relative.Z)) z += this.z;
        if (relatives.contains(Relative.Y_ROT)) yRot += this.yRot;
        if (relatives.contains(Relative.X_ROT)) xRot += this.xRot;
        if (target == level) {
            setPos(x, y, z);
            setYRot(yRot);
            setXRot(xRot);
            return true;
        }
        Entity copy = type.create(target, EntitySpawnReason.DIMENSION_TRAVEL);
        if (copy == null) return false;
        stopRiding();
        ejectPassengers();
        copy.restoreFrom(this);
        copy.setPos(x, y, z);
        copy.setYRot(yRot);
        copy.setXRot(xRot);
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        target.addFreshEntity(copy);
        return true;
    }

    /** Copies the saved state (keeping UUID) from another entity of the same type. */
    protected void restoreFrom(Entity other) {
        net.minecraft.world.level.storage.TagValueOutput out = net.minecraft.world.level.storage.TagValueOutput
                .createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, other.registryAccess());
        other.saveWithoutId(out);
        load(net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING,
                registryAccess(), out.buildResult()));
        AttachmentStore.transfer(other, this, false);
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    /**
     * Here a non-finite yaw becomes 0 and a finite one is wrapped with % 360. The game's Entity
     * keeps the old yaw on a non-finite value and stores a finite one unwrapped. For pitch it also
     * keeps the old value on a non-finite input instead of setting 0.
     */
    public void setYRot(float yRot) { this.yRot = Float.isFinite(yRot) ? yRot % 360.0f : 0f; }
    public void setXRot(float xRot) { this.xRot = Float.isFinite(xRot) ? Mth.clamp(xRot % 360.0f, -90f, 90f) : 0f; }

    public Direction getDirection() { return Direction.fromYRot(yRot); }

    /** Unit vector of where the entity looks (the game's pitch/yaw convention). */
    public Vec3 getViewVector(float partialTick) {
        double pitch = xRot * (Math.PI / 180.0), yaw = -yRot * (Math.PI / 180.0);
        double cp = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cp, -Math.sin(pitch), Math.cos(yaw) * cp);
    }
    public Vec3 getLookAngle() { return getViewVector(1.0f); }
    public double getEyeY() { return y + getEyeHeight(); }
    public float getEyeHeight() { return type.eyeHeight() * getScale(); }
    /** The eye position (partialTick is for smooth frames; the stand-in moves in whole ticks). */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    /** Size multiplier (the scale attribute on living entities). */
    protected float getScale() { return 1.0f; }
    public float getBbWidth() { return type.width() * getScale(); }
    public float getBbHeight() { return type.height() * getScale(); }
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }
    public void push(double dx, double dy, double dz) {
        setDeltaMovement(deltaMovement.add(dx, dy, dz));
    }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0; }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    // ---- flags ----

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    /** Standing in a water block. */
    public boolean isInWater() { return level != null && level.getFluidState(blockPosition()).toString().contains("water"); }
    /** Swimming (the sprint-swim pose). */
    public boolean isSwimming() { return getPose() == Pose.SWIMMING; }
    private Pose pose = Pose.STANDING;
    /** The body pose (players update theirs each tick, see Avatar). */
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public boolean isSecondaryUseActive() { return shiftKeyDown; }
    public boolean isSpectator() { return false; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isInvulnerable() { return invulnerable; }
    /** Invulnerable to everything but /kill and the void. */
    public void setPermanentlyInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean isOnFire() { return remainingFireTicks > 0; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0f)); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = 0; }
    public void setTicksFrozen(int ticks) { this.ticksFrozen = ticks; }

    // ---- tags and names ----

    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    @Override public Component getCustomName() { return customName; }
    @Override public boolean hasCustomName() { return customName != null; }

    @Override
    public Component getName() { return customName != null ? customName : type.getDescription(); }

    // ---- riding ----

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public boolean startRiding(Entity target) { return startRiding(target, false); }

    public boolean startRiding(Entity target, boolean force) {
        // force is ignored here. This stub refuses only self, the current vehicle, another level
        // and riding loops. The game also checks whether the vehicle can accept passengers, and
        // unless force is set it asks the rider's canRide and the vehicle's canAddPassenger.
        if (target == this || target == vehicle || target.level != level) return false;
        for (Entity v = target; v != null; v = v.vehicle) if (v == this) return false;
        stopRiding();
        this.vehicle = target;
        target.addPassenger(this);
        return true;
    }

    public void stopRiding() {
        Entity v = vehicle;
        if (v == null) return;
        vehicle = null;
        v.removePassenger(this);
    }

    public void ejectPassengers() {
        for (Entity p : getPassengers()) p.stopRiding();
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        if (!passengers.contains(passenger)) passengers.add(passenger);
        positionPassengers();
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        passengers.remove(passenger);
    }

    /** Passengers sit on top of the vehicle's box. */
    protected void positionPassengers() {
        // Riders go at the top centre of the box; the game places them by the vehicle's passenger
        // attachment points.
        for (Entity p : passengers) p.setPos(x, y + getBbHeight(), z);
    }

    // ---- life ----

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }

    public void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }

    protected void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        stopRiding();
    }

    /** Right-click by a player after the use callbacks passed; plain entities do nothing. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** /kill: non-living entities are simply removed. */
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }

    /** Non-living entities take no damage. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    /** The item the entity attacks with (the weapon of a projectile). */
    public ItemStack getWeaponItem() { return null; }

    /** One game tick: simple motion with gravity and a stop on solid ground (falling once it is gone), fire countdown, riders follow. */
    public void tick() {
        // The stub moves every entity that has gravity, with one block check below its feet. The
        // game's base Entity tick does no movement and leaves it to each subclass, with full
        // collision.
        if (!isPassenger() && !isNoGravity() && canMove()) move();
        if (remainingFireTicks > 0) remainingFireTicks--;
        tickCount++;
        positionPassengers();
    }

    /** False for entities that never move on their own (displays, markers, no-AI mobs). */
    protected boolean canMove() { return true; }

    private void move() {
        if (onGround && !solid(BlockPos.containing(x, y - 1.0E-4, z))) onGround = false;
        Vec3 d = deltaMovement;
        if (!onGround) d = d.add(0, -0.08, 0);
        if (d.lengthSqr() < 1.0E-7 && onGround) { deltaMovement = Vec3.ZERO; return; }
        double nx = x + d.x, ny = y + d.y, nz = z + d.z;
        boolean landed = false;
        if (d.y <= 0 && solid(BlockPos.containing(nx, ny - 1.0E-4, nz))) {
            ny = Math.floor(ny - 1.0E-4) + 1.0;
            landed = true;
        }
        if (d.y < 0 && !landed) fallDistance -= d.y;
        setPos(nx, ny, nz);
        onGround = landed;
        if (landed) {
            if (fallDistance > 0) onLanding(fallDistance);
            fallDistance = 0;
            deltaMovement = new Vec3(d.x * 0.546, 0, d.z * 0.546);
        } else {
            deltaMovement = new Vec3(d.x * 0.91, d.y * 0.98, d.z * 0.91);
        }
    }

    /** Called when the entity lands after falling this far. */
    protected void onLanding(double distance) {}

    private boolean solid(BlockPos pos) {
        return level != null && !level.getBlockState(pos).isAir() && level.getBlockState(pos).getFluidState().isEmpty();
    }

    // ---- save / load ----

    /** Writes "id" plus everything else; false (nothing written) when the entity rides another, which saves it. */
    public boolean save(ValueOutput out) { return !isPassenger() && saveAsPassenger(out); }

    /** Writes "id" plus everything else; false (nothing written) when the entity is removed. */
    public boolean saveAsPassenger(ValueOutput out) {
        // Here only CHANGED_DIMENSION still saves after removal. In the game it is
        // UNLOADED_TO_CHUNK, the one removal reason whose shouldSave is true.
        if (isRemoved() && removalReason != RemovalReason.CHANGED_DIMENSION) return false;
        out.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        saveWithoutId(out);
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void saveWithoutId(ValueOutput out) {
        ValueOutput.TypedOutputList<Double> pos = out.list("Pos", Codec.DOUBLE);
        pos.add(x); pos.add(y); pos.add(z);
        ValueOutput.TypedOutputList<Double> motion = out.list("Motion", Codec.DOUBLE);
        motion.add(deltaMovement.x); motion.add(deltaMovement.y); motion.add(deltaMovement.z);
        ValueOutput.TypedOutputList<Float> rot = out.list("Rotation", Codec.FLOAT);
        rot.add(yRot); rot.add(xRot);
        out.putDouble("fall_distance", fallDistance);
        out.putInt("Fire", remainingFireTicks);
        out.putBoolean("OnGround", onGround);
        out.putBoolean("Invulnerable", invulnerable);
        // The UUID is written as a string here, while the game's UUID codec stores an array of
        // four ints.
        out.putString("UUID", uuid.toString());
        if (customName != null) out.store("CustomName", ComponentSerialization.CODEC, customName);
        if (customNameVisible) out.putBoolean("CustomNameVisible", true);
        if (silent) out.putBoolean("Silent", true);
        if (noGravity) out.putBoolean("NoGravity", true);
        if (glowing) out.putBoolean("Glowing", true);
        if (ticksFrozen > 0) out.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ValueOutput.TypedOutputList<String> list = out.list("Tags", Codec.STRING);
            for (String t : tags) list.add(t);
        }
        ValueOutput att = null;
        for (Map.Entry<AttachmentType<?>, Object> e : AttachmentStore.values(this).entrySet()) {
            Codec codec = e.getKey().persistenceCodec();
            if (codec == null) continue;
            if (att == null) att = out.child("fabric:attachments");
            att.store(e.getKey().identifier().toString(), codec, e.getValue());
        }
        addAdditionalSaveData(out);
        if (!passengers.isEmpty()) {
            ValueOutput.ValueOutputList list = out.childrenList("Passengers");
            for (Entity p : passengers) p.saveAsPassenger(list.addChild());
        }
    }

    /** Reads what save wrote (and what a summon/data merge tag gives); missing keys keep their value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(ValueInput in) {
        List<Double> pos = new ArrayList<>();
        in.listOrEmpty("Pos", Codec.DOUBLE).forEach(pos::add);
        if (pos.size() == 3) setPos(pos.get(0), pos.get(1), pos.get(2));
        List<Double> motion = new ArrayList<>();
        in.listOrEmpty("Motion", Codec.DOUBLE).forEach(motion::add);
        if (motion.size() == 3) setDeltaMovement(motion.get(0), motion.get(1), motion.get(2));
        List<Float> rot = new ArrayList<>();
        in.listOrEmpty("Rotation", Codec.FLOAT).forEach(rot::add);
        if (rot.size() == 2) { setYRot(rot.get(0)); setXRot(rot.get(1)); }
        fallDistance = in.getDoubleOr("fall_distance", fallDistance);
        remainingFireTicks = in.getIntOr("Fire", remainingFireTicks);
        onGround = in.getBooleanOr("OnGround", onGround);
        invulnerable = in.getBooleanOr("Invulnerable", invulnerable);
        in.getString("UUID").ifPresent(s -> { try { uuid = UUID.fromString(s); } catch (IllegalArgumentException ignored) { } });
        in.read("CustomName", ComponentSerialization.CODEC).ifPresent(c -> customName = c);
        customNameVisible = in.getBooleanOr("CustomNameVisible", customNameVisible);
        silent = in.getBooleanOr("Silent", silent);
        noGravity = in.getBooleanOr("NoGravity", noGravity);
        glowing = in.getBooleanOr("Glowing", glowing);
        ticksFrozen = in.getIntOr("TicksFrozen", ticksFrozen);
        ValueInput.TypedInputList<String> tagList = in.listOrEmpty("Tags", Codec.STRING);
        if (!tagList.isEmpty()) {
            tags.clear();
            tagList.forEach(tags::add);
        }
        in.child("fabric:attachments").ifPresent(att -> {
            for (AttachmentType t : AttachmentStore.types()) {
                Codec codec = t.persistenceCodec();
                if (codec != null) att.read(t.identifier().toString(), codec).ifPresent(v -> setAttached(t, v));
            }
        });
        readAdditionalSaveData(in);
    }

    protected void addAdditionalSaveData(ValueOutput out) {}
    protected void readAdditionalSaveData(ValueInput in) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION;

        public boolean shouldDestroy() { return this == KILLED || this == DISCARDED; }
    }
}
