// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A villager: job + level (VillagerData), trading XP, and offers rolled from a small per-job table
// (two random trades per reached level). Jobless villagers and nitwits have no offers.
package net.minecraft.world.entity.npc.villager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Villager extends AbstractVillager {
    /** Per job: {price item, count, sold item, count}; emeralds are bought and sold. */
    private static final Map<String, String[][]> TRADES = Map.ofEntries(
            Map.entry("farmer", new String[][] {{"wheat", "20", "emerald", "1"}, {"potato", "26", "emerald", "1"},
                    {"carrot", "22", "emerald", "1"}, {"emerald", "1", "bread", "6"}, {"emerald", "1", "apple", "4"}}),
            Map.entry("librarian", new String[][] {{"paper", "24", "emerald", "1"}, {"emerald", "9", "bookshelf", "1"},
                    {"book", "4", "emerald", "1"}, {"emerald", "1", "lantern", "1"}, {"ink_sac", "5", "emerald", "1"}}),
            Map.entry("armorer", new String[][] {{"coal", "15", "emerald", "1"}, {"emerald", "5", "iron_helmet", "1"},
                    {"emerald", "9", "iron_chestplate", "1"}, {"emerald", "7", "iron_leggings", "1"}, {"emerald", "4", "iron_boots", "1"}}),
            Map.entry("butcher", new String[][] {{"chicken", "14", "emerald", "1"}, {"porkchop", "7", "emerald", "1"},
                    {"rabbit", "4", "emerald", "1"}, {"emerald", "1", "cooked_porkchop", "5"}, {"emerald", "1", "cooked_chicken", "8"}}),
            Map.entry("cartographer", new String[][] {{"paper", "24", "emerald", "1"}, {"emerald", "7", "map", "1"},
                    {"glass_pane", "11", "emerald", "1"}, {"emerald", "3", "compass", "1"}}),
            Map.entry("cleric", new String[][] {{"rotten_flesh", "32", "emerald", "1"}, {"emerald", "1", "redstone", "2"},
                    {"gold_ingot", "3", "emerald", "1"}, {"emerald", "1", "lapis_lazuli", "1"}}),
            Map.entry("fisherman", new String[][] {{"string", "20", "emerald", "1"}, {"coal", "10", "emerald", "1"},
                    {"cod", "15", "emerald", "1"}, {"emerald", "3", "cod_bucket", "1"}, {"emerald", "1", "cooked_cod", "6"}}),
            Map.entry("fletcher", new String[][] {{"stick", "32", "emerald", "1"}, {"emerald", "1", "arrow", "16"},
                    {"flint", "26", "emerald", "1"}, {"emerald", "2", "bow", "1"}}),
            Map.entry("leatherworker", new String[][] {{"leather", "6", "emerald", "1"}, {"emerald", "3", "leather_leggings", "1"},
                    {"emerald", "7", "leather_chestplate", "1"}, {"flint", "26", "emerald", "1"}}),
            Map.entry("mason", new String[][] {{"clay_ball", "10", "emerald", "1"}, {"emerald", "1", "bricks", "10"},
                    {"stone", "20", "emerald", "1"}, {"emerald", "1", "chiseled_stone_bricks", "4"}}),
            Map.entry("shepherd", new String[][] {{"white_wool", "18", "emerald", "1"}, {"brown_wool", "18", "emerald", "1"},
                    {"emerald", "2", "shears", "1"}, {"emerald", "1", "white_wool", "1"}}),
            Map.entry("toolsmith", new String[][] {{"coal", "15", "emerald", "1"}, {"emerald", "1", "stone_axe", "1"},
                    {"emerald", "1", "stone_shovel", "1"}, {"emerald", "1", "stone_pickaxe", "1"}, {"emerald", "1", "stone_hoe", "1"}}),
            Map.entry("weaponsmith", new String[][] {{"coal", "15", "emerald", "1"}, {"emerald", "3", "iron_axe", "1"},
                    {"emerald", "2", "iron_sword", "1"}, {"flint", "24", "emerald", "1"}}));

    private VillagerData villagerData;
    private int villagerXp;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        this.villagerData = new VillagerData(profession(VillagerProfession.NONE.identifier()), 1);
    }

    public VillagerData getVillagerData() { return villagerData; }

    public int getVillagerXp() { return villagerXp; }

    /**
     * This stub rolls all offers at once, on first request: 2 × level distinct picks from one flat
     * table per job. Every offer gets 16 uses, 2 XP and a 0.05 multiplier. The game instead adds
     * two offers from the current level's own list, both when trades are first needed and on each
     * level-up, with per-trade uses and XP.
     */
    @Override
    protected void updateTrades() {
        Identifier job = BuiltInRegistries.VILLAGER_PROFESSION.getKey(villagerData.profession().value());
        String[][] pool = job == null ? null : TRADES.get(job.getPath());
        if (pool == null) return;
        List<String[]> left = new ArrayList<>(List.of(pool));
        for (int i = 0; i < 2 * Math.max(1, villagerData.level()) && !left.isEmpty(); i++) {
            String[] t = left.remove(getRandom().nextInt(left.size()));
            Item cost = item(t[0]), result = item(t[2]);
            if (cost == null || result == null) continue;
            offers.add(new MerchantOffer(new ItemCost(cost, Integer.parseInt(t[1])),
                    new ItemStack(result, Integer.parseInt(t[3])), 16, 2, 0.05f));
        }
    }

    private static Item item(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.getValue(id) : null;
    }

    private static Holder<VillagerProfession> profession(Identifier id) {
        return BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(BuiltInRegistries.VILLAGER_PROFESSION.getValue(id));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Only profession and level are saved here; the game's villager data also holds the
        // villager type.
        ValueOutput d = out.child("VillagerData");
        d.putString("profession", BuiltInRegistries.VILLAGER_PROFESSION.getKey(villagerData.profession().value()).toString());
        d.putInt("level", villagerData.level());
        out.putInt("Xp", villagerXp);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        in.child("VillagerData").ifPresent(d -> {
            Identifier id = Identifier.tryParse(d.getStringOr("profession", "minecraft:none"));
            villagerData = new VillagerData(profession(id == null ? VillagerProfession.NONE.identifier() : id),
                    d.getIntOr("level", villagerData.level()));
        });
        villagerXp = in.getIntOr("Xp", villagerXp);
    }
}
