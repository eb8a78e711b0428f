// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A player's hunger: food level 0..20, saturation (never above the food level) and exhaustion: each
// tick, 4 exhaustion take one point of saturation, or of food once saturation is gone.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;
    private float exhaustionLevel;

    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int foodLevel) { this.foodLevel = Math.max(0, Math.min(20, foodLevel)); }

    public float getSaturationLevel() { return saturationLevel; }

    public void setSaturation(float saturation) { this.saturationLevel = Math.max(0, saturation); }

    /** Adds nutrition (capped at 20) and nutrition * modifier * 2 saturation (capped at the food level). */
    public void eat(int nutrition, float saturationModifier) {
        add(nutrition, nutrition * saturationModifier * 2.0f);
    }

    public void eat(FoodProperties food) { add(food.nutrition(), food.saturation()); }

    public void addExhaustion(float exhaustion) { exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0f); }

    public void tick() {
        if (exhaustionLevel <= 4.0f) return;
        exhaustionLevel -= 4.0f;
        if (saturationLevel > 0) saturationLevel = Math.max(saturationLevel - 1.0f, 0);
        else foodLevel = Math.max(foodLevel - 1, 0);
    }

    private void add(int nutrition, float saturation) {
        foodLevel = Math.max(0, Math.min(20, foodLevel + nutrition));
        saturationLevel = Math.max(0, Math.min(foodLevel, saturationLevel + saturation));
    }
}
