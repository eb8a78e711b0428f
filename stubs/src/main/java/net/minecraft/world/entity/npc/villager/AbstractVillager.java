// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A trader: its offers are rolled (updateTrades) the first time they are asked for, and saved as "Offers";
// trade() is a player taking one offer's result on the trading screen.
package net.minecraft.world.entity.npc.villager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class AbstractVillager extends PathfinderMob {
    protected MerchantOffers offers;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    protected abstract void updateTrades();

    /** The player pays the offer's costs from their inventory and gets its result; the offer is used once and the trade counted. False when out of stock or not affordable. */
    public boolean trade(Player player, MerchantOffer offer) {
        if (offer.isOutOfStock()) return false;
        List<ItemCost> costs = new ArrayList<>(List.of(offer.getItemCostA()));
        offer.getItemCostB().ifPresent(costs::add);
        Inventory inv = player.getInventory();
        for (ItemCost c : costs) {
            int have = 0;
            for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(c.item())) have += inv.getItem(i).getCount();
            if (have < c.count()) return false;
        }
        for (ItemCost c : costs)
            for (int i = 0, left = c.count(); i < inv.getContainerSize() && left > 0; i++)
                if (inv.getItem(i).is(c.item())) left -= inv.removeItem(i, left).getCount();
        inv.add(offer.getResult().copy());
        offer.increaseUses();
        player.awardStat(Stats.TRADED_WITH_VILLAGER, 1);
        return true;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        if (offers == null) return;
        // Only buy, buyB, sell, uses, maxUses, xp and priceMultiplier are written. The game's
        // offers also keep demand, special price and whether trading rewards XP.
        ValueOutput.ValueOutputList list = out.childrenList("Offers");
        for (MerchantOffer o : offers) {
            ValueOutput t = list.addChild();
            t.store("buy", ItemStack.CODEC, o.getItemCostA().itemStack());
            o.getItemCostB().ifPresent(b -> t.store("buyB", ItemStack.CODEC, b.itemStack()));
            t.store("sell", ItemStack.CODEC, o.getResult());
            t.putInt("uses", o.getUses());
            t.putInt("maxUses", o.getMaxUses());
            t.putInt("xp", o.getXp());
            t.putFloat("priceMultiplier", o.getPriceMultiplier());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        in.childrenList("Offers").ifPresent(list -> {
            offers = new MerchantOffers();
            for (ValueInput t : list) {
                Optional<ItemStack> buy = t.read("buy", ItemStack.CODEC), sell = t.read("sell", ItemStack.CODEC);
                if (buy.isEmpty() || sell.isEmpty()) continue;
                MerchantOffer o = new MerchantOffer(new ItemCost(buy.get().getItem(), buy.get().getCount()), t.read("buyB", ItemStack.CODEC).map(s -> new ItemCost(s.getItem(), s.getCount())),
                        sell.get(), t.getIntOr("uses", 0), t.getIntOr("maxUses", 4), t.getIntOr("xp", 1),
                        t.getFloatOr("priceMultiplier", 0.05f));
                offers.add(o);
            }
        });
    }
}
