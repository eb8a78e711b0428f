// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The client's resource packs: the available ones (vanilla plus mods' built-in packs) and the
// ordered selection. Required packs always stay selected.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackRepository {
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<Pack> selected = new ArrayList<>();

    /** Makes a pack available; enabled ones join the selection at its end. */
    public synchronized void addPack(Pack pack, boolean enabled) {
        available.put(pack.getId(), pack);
        if (enabled && !selected.contains(pack)) selected.add(pack);
    }

    public synchronized Collection<String> getAvailableIds() { return List.copyOf(available.keySet()); }

    public synchronized Collection<Pack> getSelectedPacks() { return List.copyOf(selected); }

    public synchronized Collection<String> getSelectedIds() {
        List<String> ids = new ArrayList<>();
        for (Pack p : selected) ids.add(p.getId());
        return ids;
    }

    public synchronized Pack getPack(String id) { return available.get(id); }

    /** The new selection in this order; unknown ids are skipped, required packs kept. */
    public synchronized void setSelected(Collection<String> ids) {
        List<Pack> next = new ArrayList<>();
        for (Pack p : selected) if (p.isRequired()) next.add(p);
        for (String id : ids) {
            Pack p = available.get(id);
            if (p != null && !next.contains(p)) next.add(p);
        }
        selected.clear();
        selected.addAll(next);
    }
}
