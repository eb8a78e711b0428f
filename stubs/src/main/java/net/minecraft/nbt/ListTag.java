// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// An NBT list. Elements may be of different types; such a list is written the way Minecraft does,
// with each element wrapped in a compound under the key "".
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }

    ListTag(List<Tag> list) { this.list = list; }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }

    public CompoundTag getCompoundOrEmpty(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        List<Tag> out = new ArrayList<>(list.size());
        for (Tag t : list) out.add(t.copy());
        return new ListTag(out);
    }

    @Override public Optional<ListTag> asList() { return Optional.of(this); }

    /** The element type written to disk: the common type, END when empty, COMPOUND when mixed. */
    byte elementType() {
        byte type = TAG_END;
        for (Tag t : list) {
            if (type == TAG_END) type = t.getId();
            else if (type != t.getId()) return TAG_COMPOUND;
        }
        return type;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte type = elementType();
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) {
            if (type == TAG_COMPOUND && !(t instanceof CompoundTag)) {
                CompoundTag wrap = new CompoundTag();
                wrap.put("", t);
                wrap.write(out);
            } else {
                t.write(out);
            }
        }
    }

    @Override public String toString() { return list.toString(); }
}
