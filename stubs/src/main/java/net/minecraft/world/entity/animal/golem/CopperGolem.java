// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A copper golem: carries an item in its main hand and oxidizes one stage every 20 minutes (setWeatherState
// sets the stage and restarts the clock).
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class CopperGolem extends PathfinderMob {
    private static final int STAGE_TICKS = 24000;
    private WeatheringCopper.WeatherState weatherState = WeatheringCopper.WeatherState.UNAFFECTED;
    private int ageInStage;

    public CopperGolem(EntityType<? extends CopperGolem> type, Level level) { super(type, level); }

    public WeatheringCopper.WeatherState getWeatherState() { return weatherState; }

    public void setWeatherState(WeatheringCopper.WeatherState state) {
        this.weatherState = state;
        this.ageInStage = 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (++ageInStage >= STAGE_TICKS && weatherState.ordinal() + 1 < WeatheringCopper.WeatherState.values().length) {
            weatherState = WeatheringCopper.WeatherState.values()[weatherState.ordinal() + 1];
            ageInStage = 0;
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putString("weather_state", weatherState.name().toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        String s = in.getStringOr("weather_state", weatherState.name());
        for (WeatheringCopper.WeatherState w : WeatheringCopper.WeatherState.values())
            if (w.name().equalsIgnoreCase(s)) weatherState = w;
    }
}
