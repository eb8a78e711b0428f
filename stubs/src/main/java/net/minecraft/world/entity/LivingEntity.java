// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Health (max health from the attribute), damage with armor/resistance and the Fabric damage/death events,
// effects that tick, attributes with modifiers, equipment per slot.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps health, effects, attributes, equipment, item use and the arm swing of a living entity, all
 * advanced from tick, using the game's armor, Resistance and effect-pulse numbers. Unlike the
 * game, getAttribute never returns null, because a missing attribute is created from the type's
 * base. hurtServer has no hurt cooldown, absorption, shield blocking or enchantment protection, so
 * two hits in one tick both land.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    public int deathTime;
    private boolean fallFlying;
    private ItemStack useItem = ItemStack.EMPTY;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    // ---- attributes ----

    /** Every living entity has every attribute, starting at the type's base (or the attribute default). */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        AttributeInstance inst = attributes.get(attribute);
        if (inst == null) {
            inst = new AttributeInstance(attribute, this::onAttributeUpdated);
            attributes.put(attribute, inst);
            Double base = getType().attributeBase(attribute);
            if (base != null) inst.setBaseValue(base);
        }
        return inst;
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    protected void onAttributeUpdated(Holder<Attribute> attribute) {
        if (attribute == Attributes.MAX_HEALTH && health > getMaxHealth()) health = getMaxHealth();
    }

    @Override
    protected float getScale() { return (float) getAttributeValue(Attributes.SCALE); }

    // ---- health and damage ----

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0f, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return health <= 0f; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0f; }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // The game also shields creative players and makes fire-immune types ignore fire damage;
        // here only removal and the invulnerable flag count.
        return isRemoved() || (isInvulnerable() && !source.is(DamageTypes.GENERIC_KILL));
    }

    /**
     * ALLOW_DAMAGE may cancel; armor (unless the type bypasses it) and Resistance reduce the amount; at zero
     * health ALLOW_DEATH may cancel (the listener then sets the health), else the entity dies; AFTER_DAMAGE
     * reports base and taken damage unless the entity died.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying() || amount <= 0f && !source.is(DamageTypes.GENERIC_KILL)) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        float taken = amount;
        if (!source.bypassesArmor()) {
            float armor = getArmorValue(), toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float f = 2.0f + toughness / 4.0f;
            float g = Math.max(armor * 0.2f, Math.min(armor - taken / f, 20.0f));
            taken *= 1.0f - g / 25.0f;
        }
        MobEffectInstance res = getEffect(MobEffects.RESISTANCE);
        if (res != null && !source.is(DamageTypes.GENERIC_KILL)) taken *= Math.max(0f, 1.0f - (res.getAmplifier() + 1) * 0.2f);
        setHealth(getHealth() - taken);
        if (isDeadOrDying() && ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
            die(source);
            return true;
        }
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, taken, false);
        return true;
    }

    /** Credits the kill stats (the type killed, and a mob kill unless a player died) to a killing player and fires AFTER_DEATH; nothing drops. */
    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        dead = true;
        if (source.getEntity() instanceof ServerPlayer killer && killer != this) {
            killer.awardStat(Stats.ENTITY_KILLED.get(getType()), 1);
            // Killing a player adds no stat here, where the game counts it in Stats.PLAYER_KILLS.
            if (!(this instanceof net.minecraft.world.entity.player.Player)) killer.awardStat(Stats.MOB_KILLS, 1);
        }
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    @Override
    public void kill(ServerLevel level) { hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE); }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    /** A stronger or longer instance replaces the current one of the same effect. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // The effect's attribute modifiers, such as those of Speed or Strength, are never applied,
        // unlike the game. When a stronger instance replaces a weaker, longer one, the weaker one
        // is dropped rather than kept hidden to resume later.
        MobEffectInstance cur = activeEffects.get(effect.getEffect());
        if (cur != null && (cur.getAmplifier() > effect.getAmplifier() || cur.getAmplifier() == effect.getAmplifier()
                && (cur.isInfiniteDuration() || !effect.isInfiniteDuration() && cur.getDuration() > effect.getDuration()))) return false;
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public java.util.Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    @Override public ItemStack getWeaponItem() { return getMainHandItem(); }

    public ItemStack getUseItem() { return useItem; }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    /** Food takes 32 ticks to eat, a crossbow its charge time to draw; when the time is up, completeUsingItem eats it or loads the crossbow. */
    public void startUsingItem(InteractionHand hand) {
        useItem = getItemInHand(hand);
        // Every item other than a crossbow takes 32 ticks here, while the game uses each item's
        // own use time; dried kelp, for example, is eaten in 16.
        useItemRemaining = useItem.is(Items.CROSSBOW) ? CrossbowItem.getChargeDuration(useItem, this) : 32;
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    private int useItemRemaining;
    protected void completeUsingItem() {
        if (useItem.is(Items.CROSSBOW)) CrossbowItem.tryLoadProjectiles(this, useItem);
        else {
            net.minecraft.world.food.FoodProperties food = useItem.get(net.minecraft.core.component.DataComponents.FOOD);
            if (food != null && this instanceof net.minecraft.world.entity.player.Player p) {
                p.getFoodData().eat(food);
                p.awardStat(Stats.ITEM_USED.get(useItem.getItem()), 1);
            }
            useItem.shrink(1);
        }
        stopUsingItem();
    }

    /** Leaves the ground with the jump's upward speed (0.42 blocks a tick). */
    public void jumpFromGround() {
        // The value stays at 0.42 here. Unlike the game, Jump Boost and the jump strength
        // attribute don't change it, and sprinting adds no forward push.
        setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
        setOnGround(false);
    }

    public boolean isFallFlying() { return fallFlying; }
    public boolean isSleeping() { return getPose() == Pose.SLEEPING; }
    /** A riptide spin (the stand-in has no riptide tridents, so only an explicit setPose makes one). */
    public boolean isAutoSpinAttack() { return getPose() == Pose.SPIN_ATTACK; }
    public void setFallFlying(boolean flying) { this.fallFlying = flying; }
    public void stopFallFlying() { this.fallFlying = false; }

    /** Clear when no solid (full, opaque) block is on the eye-to-eye line, checked every 0.2 blocks. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        double dist = from.distanceTo(to);
        if (dist > 128.0) return false;
        Vec3 step = to.subtract(from);
        int n = (int) Math.ceil(dist / 0.2);
        for (int i = 1; i < n; i++) {
            Vec3 p = from.add(step.scale(i / (double) n));
            // isSolidRender lets glass and other see-through blocks pass sight here, while the
            // game traces block collision shapes, which glass does block.
            if (level().getBlockState(BlockPos.containing(p.x, p.y, p.z)).isSolidRender()) return false;
        }
        return true;
    }

    // ---- tick ----

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel sl && isAlive()) {
            if (isOnFire() && getRemainingFireTicks() % 20 == 0) hurtServer(sl, damageSources().onFire(), 1.0f);
            tickEffects(sl);
            if (isUsingItem() && --useItemRemaining <= 0) completeUsingItem();
        }
        if (isDeadOrDying()) {
            deathTime++;
            if (deathTime >= 20 && !(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
        }
        updateSwingTime();
    }

    /** An arm swing runs for SWING_TICKS ticks. */
    private static final int SWING_TICKS = 6;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;

    /** Starts (or restarts) an arm swing with that hand. */
    public void swing(InteractionHand hand) {
        swinging = true;
        // This always restarts the swing, while the game lets a swing that is under half done
        // carry on. The length stays 6 ticks here, where in the game Haste shortens it and Mining
        // Fatigue lengthens it.
        swingTime = 0;
        swingingArm = hand;
    }

    public boolean isSwinging() { return swinging; }

    /** How far the swing has got, 0..1 (0 when not swinging). */
    public float getSwingAnimation(float partialTick) {
        return swinging ? Math.min(1f, (swingTime + partialTick) / SWING_TICKS) : 0f;
    }

    protected void updateSwingTime() {
        if (!swinging) return;
        if (++swingTime >= SWING_TICKS) {
            swinging = false;
            swingTime = 0;
        }
    }

    /** Falls of more than 3 blocks hurt, 1 per further block. */
    @Override
    protected void onLanding(double distance) {
        if (distance > 3.0 && level() instanceof ServerLevel sl) hurtServer(sl, damageSources().fall(), (float) Math.ceil(distance - 3.0));
    }

    /** Counts durations down; Regeneration heals, Poison and Wither hurt, at the game's intervals. */
    private void tickEffects(ServerLevel level) {
        for (MobEffectInstance e : new ArrayList<>(activeEffects.values())) {
            int amp = e.getAmplifier();
            Holder<MobEffect> h = e.getEffect();
            if (h == MobEffects.REGENERATION && pulse(e, 50 >> amp)) heal(1.0f);
            else if (h == MobEffects.POISON && pulse(e, 25 >> amp) && getHealth() > 1.0f) hurtServer(level, damageSources().magic(), 1.0f);
            else if (h == MobEffects.WITHER && pulse(e, 40 >> amp)) hurtServer(level, damageSources().wither(), 1.0f);
            if (!e.tick()) activeEffects.remove(h);
        }
    }

    private static boolean pulse(MobEffectInstance e, int interval) {
        return interval <= 0 || e.getDuration() % interval == 0;
    }

    // ---- save / load ----

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putFloat("Health", health);
        out.putInt("DeathTime", deathTime);
        out.putBoolean("FallFlying", fallFlying);
        ValueOutput.ValueOutputList attrs = out.childrenList("attributes");
        for (AttributeInstance inst : attributes.values()) {
            ValueOutput a = attrs.addChild();
            a.putString("id", BuiltInRegistries.ATTRIBUTE.getKey(inst.getAttribute().value()).toString());
            a.putDouble("base", inst.getBaseValue());
            ValueOutput.ValueOutputList mods = a.childrenList("modifiers");
            for (AttributeModifier m : inst.getPermanentModifiers()) {
                ValueOutput mo = mods.addChild();
                mo.putString("id", m.id().toString());
                mo.putDouble("amount", m.amount());
                mo.putString("operation", m.operation().name().toLowerCase(java.util.Locale.ROOT));
            }
        }
        if (!activeEffects.isEmpty()) {
            ValueOutput.ValueOutputList effects = out.childrenList("active_effects");
            for (MobEffectInstance e : activeEffects.values()) {
                ValueOutput eo = effects.addChild();
                eo.putString("id", BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect().value()).toString());
                eo.putInt("amplifier", e.getAmplifier());
                eo.putInt("duration", e.getDuration());
                eo.putBoolean("ambient", e.isAmbient());
                eo.putBoolean("show_particles", e.isVisible());
            }
        }
        if (!(this instanceof net.minecraft.world.entity.player.Player)) {
            ValueOutput eq = null;
            for (Map.Entry<EquipmentSlot, ItemStack> e : equipment.entrySet()) {
                if (e.getValue().isEmpty()) continue;
                if (eq == null) eq = out.child("equipment");
                eq.store(e.getKey().getName(), ItemStack.CODEC, e.getValue());
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        for (ValueInput a : in.childrenListOrEmpty("attributes")) {
            Identifier id = Identifier.tryParse(a.getStringOr("id", ""));
            if (id == null) continue;
            Holder<Attribute> attr = BuiltInRegistries.ATTRIBUTE.get(id).map(r -> (Holder<Attribute>) r).orElse(null);
            if (attr == null) continue;
            AttributeInstance inst = getAttribute(attr);
            inst.setBaseValue(a.getDoubleOr("base", inst.getBaseValue()));
            for (ValueInput mo : a.childrenListOrEmpty("modifiers")) {
                Identifier mid = Identifier.tryParse(mo.getStringOr("id", ""));
                if (mid == null) continue;
                AttributeModifier.Operation op = AttributeModifier.Operation.ADD_VALUE;
                for (AttributeModifier.Operation o : AttributeModifier.Operation.values())
                    if (o.name().equalsIgnoreCase(mo.getStringOr("operation", ""))) op = o;
                inst.removeModifier(mid);
                inst.addPermanentModifier(new AttributeModifier(mid, mo.getDoubleOr("amount", 0), op));
            }
        }
        for (ValueInput eo : in.childrenListOrEmpty("active_effects")) {
            Identifier id = Identifier.tryParse(eo.getStringOr("id", ""));
            Holder<MobEffect> h = id == null ? null : BuiltInRegistries.MOB_EFFECT.get(id).map(r -> (Holder<MobEffect>) r).orElse(null);
            if (h != null) activeEffects.put(h, new MobEffectInstance(h, eo.getIntOr("duration", 0), eo.getIntOr("amplifier", 0),
                    eo.getBooleanOr("ambient", false), eo.getBooleanOr("show_particles", true)));
        }
        in.child("equipment").ifPresent(eq -> {
            for (EquipmentSlot slot : EquipmentSlot.values())
                eq.read(slot.getName(), ItemStack.CODEC).ifPresent(s -> setItemSlot(slot, s));
        });
        fallFlying = in.getBooleanOr("FallFlying", fallFlying);
        deathTime = in.getIntOr("DeathTime", deathTime);
        health = Math.max(0f, Math.min(in.getFloatOr("Health", health), getMaxHealth()));
    }
}
