// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A signed book: title, author, generation and pages.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.component.ComponentCodecs;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

public record WrittenBookContent(Filterable<String> title, String author, int generation,
                                 List<Filterable<Component>> pages, boolean resolved) {
    /**
     * Only the raw title and page text are saved, and reading wraps them as pass-through, so
     * filtered text is lost; generation is not range-checked here, unlike the game's codec, which
     * limits it to 0..3.
     */
    public static final Codec<WrittenBookContent> CODEC = ComponentCodecs.viaTag(b -> {
        CompoundTag t = new CompoundTag();
        t.putString("title", b.title().raw());
        t.putString("author", b.author());
        t.putInt("generation", b.generation());
        ListTag pages = new ListTag();
        for (Filterable<Component> p : b.pages()) pages.add(ComponentCodecs.textToTag(p.raw()));
        t.put("pages", pages);
        t.putBoolean("resolved", b.resolved());
        return t;
    }, t -> {
        List<Filterable<Component>> pages = new ArrayList<>();
        for (var p : t.getListOrEmpty("pages")) pages.add(Filterable.passThrough(ComponentCodecs.textFromTag(p)));
        return new WrittenBookContent(Filterable.passThrough(t.getStringOr("title", "")), t.getStringOr("author", ""),
                t.getIntOr("generation", 0), pages, t.getBooleanOr("resolved", false));
    });

    public WrittenBookContent { pages = List.copyOf(pages); }
}
