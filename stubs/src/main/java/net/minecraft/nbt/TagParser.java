// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Reads SNBT text ({a:1b,b:"x",c:[0f,1f]}) into tags, as the summon and data merge commands need.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TagParser {
    private TagParser() {}

    /** The whole text as one compound; anything else or trailing text is a syntax error. */
    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != '{') throw error(reader, "Expected '{'");
        CompoundTag tag = (CompoundTag) readValue(reader);
        reader.skipWhitespace();
        if (reader.canRead()) throw error(reader, "Unexpected trailing data");
        return tag;
    }

    private static CommandSyntaxException error(StringReader r, String message) {
        return new CommandSyntaxException(message, r.getString(), r.getCursor());
    }

    private static Tag readValue(StringReader r) throws CommandSyntaxException {
        r.skipWhitespace();
        if (!r.canRead()) throw error(r, "Expected value");
        char c = r.peek();
        if (c == '{') {
            r.skip();
            CompoundTag tag = new CompoundTag();
            while (more(r, '}')) {
                r.skipWhitespace();
                int at = r.getCursor();
                String key = r.readString();
                if (key.isEmpty()) { r.setCursor(at); throw error(r, "Expected key"); }
                expect(r, ':');
                tag.put(key, readValue(r));
                if (!comma(r)) break;
            }
            expect(r, '}');
            return tag;
        }
        if (c == '[') {
            r.skip();
            // A typed-array prefix (B; I; or L;) is only skipped here, so its elements come back
            // as a plain ListTag, unlike Minecraft, which reads it as a byte, int or long array
            // tag.
            if (r.canRead(2) && r.peek(1) == ';' && "BIL".indexOf(r.peek()) >= 0) r.setCursor(r.getCursor() + 2);
            ListTag list = new ListTag();
            while (more(r, ']')) {
                list.add(readValue(r));
                if (!comma(r)) break;
            }
            expect(r, ']');
            return list;
        }
        if (c == '"' || c == '\'') return new StringTag(r.readQuotedString());
        int start = r.getCursor();
        while (r.canRead() && (StringReader.isAllowedInUnquotedString(r.peek()) || r.peek() == ':')) r.skip();
        String word = r.getString().substring(start, r.getCursor());
        if (word.isEmpty()) throw error(r, "Expected value");
        return scalar(word);
    }

    private static boolean more(StringReader r, char end) {
        r.skipWhitespace();
        return r.canRead() && r.peek() != end;
    }

    private static boolean comma(StringReader r) {
        r.skipWhitespace();
        if (r.canRead() && r.peek() == ',') { r.skip(); return true; }
        return false;
    }

    private static void expect(StringReader r, char c) throws CommandSyntaxException {
        r.skipWhitespace();
        if (!r.canRead() || r.peek() != c) throw error(r, "Expected '" + c + "'");
        r.skip();
    }

    /** true/false, numbers with an optional b s l f d suffix (plain: int, or double with a dot), else a string. */
    private static Tag scalar(String word) {
        if (word.equals("true")) return new ByteTag((byte) 1);
        if (word.equals("false")) return new ByteTag((byte) 0);
        char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
        boolean suffixed = word.length() > 1 && "bslfd".indexOf(suffix) >= 0;
        String n = suffixed ? word.substring(0, word.length() - 1) : word;
        char kind = suffixed ? suffix : n.contains(".") || n.contains("e") || n.contains("E") ? 'd' : 'i';
        try {
            switch (kind) {
                case 'b': return new ByteTag(Byte.parseByte(n));
                case 's': return new ShortTag(Short.parseShort(n));
                case 'l': return new LongTag(Long.parseLong(n));
                case 'f': return new FloatTag(Float.parseFloat(n));
                case 'd': return new DoubleTag(Double.parseDouble(n));
                default: return new IntTag(Integer.parseInt(n));
            }
        } catch (NumberFormatException e) {
            return new StringTag(word);
        }
    }
}
