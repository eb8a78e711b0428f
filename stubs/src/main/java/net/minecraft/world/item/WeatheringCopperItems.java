// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The items of one copper block in every oxidation stage, unwaxed then waxed.
package net.minecraft.world.item;

import java.util.List;

public record WeatheringCopperItems(Item unaffected, Item exposed, Item weathered, Item oxidized,
                                    Item waxed, Item waxedExposed, Item waxedWeathered, Item waxedOxidized) {
    public List<Item> asList() {
        return List.of(unaffected, exposed, weathered, oxidized, waxed, waxedExposed, waxedWeathered, waxedOxidized);
    }
}
