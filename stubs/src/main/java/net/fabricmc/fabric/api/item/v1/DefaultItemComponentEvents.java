// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// MODIFY lets mods change items' default components; the launcher runs it via modifyDefaults() after init.
package net.fabricmc.fabric.api.item.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public final class DefaultItemComponentEvents {
    private DefaultItemComponentEvents() {}

    public static final Event<ModifyCallback> MODIFY = EventFactory.createArrayBacked(ModifyCallback.class,
            listeners -> context -> { for (ModifyCallback l : listeners) l.modify(context); });

    /**
     * Stand-in entry point: collects every MODIFY listener's changes and applies them to the
     * default components of the registered items.
     */
    public static void modifyDefaults() {
        List<Predicate<Item>> filters = new ArrayList<>();
        List<BiConsumer<DataComponentMap.Builder, Item>> changes = new ArrayList<>();
        MODIFY.invoker().modify((filter, change) -> {
            filters.add(filter);
            changes.add(change);
        });
        if (filters.isEmpty()) return;
        for (Item item : BuiltInRegistries.ITEM) {
            DataComponentMap.Builder b = null;
            for (int i = 0; i < filters.size(); i++) {
                if (!filters.get(i).test(item)) continue;
                if (b == null) b = DataComponentMap.builder().addAll(item.components());
                changes.get(i).accept(b, item);
            }
            if (b != null) item.setDefaultComponents(b.build());
        }
    }

    @FunctionalInterface
    public interface ModifyCallback {
        void modify(ModifyContext context);
    }

    @FunctionalInterface
    public interface ModifyContext {
        void modify(Predicate<Item> itemPredicate, BiConsumer<DataComponentMap.Builder, Item> builderConsumer);
    }
}
