// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A trader: its offers are rolled (updateTrades) the first time they are asked for, and saved as "Offers".
package net.minecraft.world.entity.npc.villager;

import java.util.Optional;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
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

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        if (offers == null) return;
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
