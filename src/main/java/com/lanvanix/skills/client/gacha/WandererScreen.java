/*
 * Renders one NPC's panel from a server JSON snapshot: portrait, relationship progress, a
 * typewriter greeting, and either the current quest or an offer. `receive` replaces the snapshot
 * and clears `waiting`. It restarts the typewriter only when the greeting text changes. Button
 * presses go through `act` as `"wand:<npc>:<action>"`, and `waiting` blocks repeats until the next
 * reply. `draw` recomputes everything from `data` and the clock each frame, so no other state is
 * kept.
 */
package com.lanvanix.skills.client.gacha;

import com.google.gson.JsonObject;
import com.lanvanix.skills.client.ui.CleanScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Wanderer NPC screen: relationship, quest and chat. */
public class WandererScreen extends CleanScreen {
    private JsonObject data = new JsonObject();
    private boolean waiting;
    private String shown = "";      // typewriter target
    /**
     * Start time of the typewriter; it is reset only when `shown` changes, so resending the same
     * greeting does not replay it.
     */
    private long typedAt;

    public WandererScreen() { super("Wanderer", null); }
    @Override protected int panelW() { return 360; }
    @Override protected int panelH() { return 232; }

    public void receive(JsonObject o) {
        // Unlike the guild screen, a success toast here plays no sound; only failures do.
        data = o; waiting = false;
        String g = s("greet");
        if (!g.equals(shown)) { shown = g; typedAt = System.currentTimeMillis(); }
        if (o.has("toast")) {
            String t = o.get("toast").getAsString();
            boolean bad = t.startsWith("!");
            toast(bad ? t.substring(1) : t, !bad);
            if (bad) sound(SoundEvents.VILLAGER_NO, 1.2f);
        }
    }

    /**
     * The NPC id comes from the current snapshot. Without an `npc` key the message becomes e.g.
     * "wand::talk".
     */
    private void act(String a) { if (waiting) return; waiting = true; ClientGacha.send("wand:" + s("npc") + ":" + a); }
    private int i(String k) { return data.has(k) ? data.get(k).getAsInt() : 0; }
    private String s(String k) { return data.has(k) ? data.get(k).getAsString() : ""; }
    private boolean b(String k) { return data.has(k) && data.get(k).getAsBoolean(); }

    @Override
    protected void draw(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Forces full opacity on the server's RGB, so 0x3C9E74 becomes 0xFF3C9E74.
        int accent = 0xFF000000 | i("color");
        // An id starting with "vampire" switches the tier glyph and the offer blurb.
        boolean night = s("npc").startsWith("vampire");
        closeButton(g, mx, my);
        // --- portrait + name panel ---
        int fx = px + 16, fy = py + 16;
        card(g, fx - 3, fy - 3, 70, 70, 0xFFFCFBF7, accent);
        // front-facing skin portrait: texture is 512², head face at (8,8)+(40,8)
        Identifier skin = Identifier.fromNamespaceAndPath("ziellskills", "textures/entity/" + s("npc") + ".png");
        g.blit(RenderPipelines.GUI_TEXTURED, skin, fx, fy, 64f, 64f, 64, 64, 512, 512);
        // The second blit samples 256 px further right and paints at the same spot, so it draws
        // over the first.
        g.blit(RenderPipelines.GUI_TEXTURED, skin, fx, fy, 320f, 64f, 64, 64, 512, 512);
        int tx = fx + 78;
        textS(g, s("name"), tx, fy + 2, 1.3f, accent);
        String moon = night ? "☾ " : "✿ ";
        text(g, moon + s("tier") + "  ·  ♥ " + i("rel"), tx, fy + 20, 0xFF1C3550);
        // relationship bar to next tier
        int from = i("tierFrom"), to = i("tierTo");
        // Progress is measured from the tier start, with the span floored at 1 so equal bounds
        // never give a zero target. For example, rel 35 between 20 and 50 shows 15 of 30.
        bar(g, tx, fy + 33, pw - (tx - px) - 16, i("rel") - from, Math.max(1, to - from), accent);
        String next = s("nextTier");
        // An empty `nextTier` means the top tier. Otherwise, with rel 35 and tierTo 50, it shows
        // "15 more to" that tier.
        text(g, next.isEmpty() ? "Max relationship" : (to - i("rel")) + " more to " + next,
                tx, fy + 43, 0xFF55697C);
        text(g, b("letters") ? "✉ She sometimes sends you letters & gifts" : "✉ Letters unlock at Friend",
                tx, fy + 54, b("letters") ? 0xFF3C9E74 : 0xFF9AA6B0);
        // --- dialogue (typewriter) ---
        int sy = fy + 76;
        card(g, px + 12, sy, pw - 24, 44, 0xFFFCFBF7, 0xFFE0D9CB);
        // Reveals one character per 18 ms since `typedAt`, capped at the full length. After 900
        // ms, 50 characters show. The closing quote appears only once typing completes.
        int n = (int) Math.min(shown.length(), (System.currentTimeMillis() - typedAt) / 18);
        wrap(g, "“" + shown.substring(0, n) + (n < shown.length() ? "" : "”"), px + 20, sy + 8, pw - 40, 0xFF1C3550);
        // --- quest / action row ---
        int qy = sy + 52;
        // The two buttons split the inner width around an 8 px gap; the second starts at px+20+bw,
        // i.e. 12 + bw + 8.
        int bw = (pw - 24 - 8) / 2;
        // The button row is anchored 32 px above the panel bottom, independent of the quest card's
        // height.
        int by = py + ph - 32;
        if (data.has("quest")) {
            JsonObject q = data.getAsJsonObject("quest");
            int prog = q.get("prog").getAsInt(), target = q.get("target").getAsInt();
            // Overshoot counts as done, and the counter clamps it, so 7 of 5 reads "5/5".
            boolean done = prog >= target;
            card(g, px + 12, qy, pw - 24, 40, 0xFFFCFBF7, done ? 0xFF3C9E74 : 0xFFE0D9CB);
            Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(q.get("icon").getAsString()));
            g.item(new ItemStack(it == null || it == Items.AIR ? Items.PAPER : it), px + 20, qy + 12);
            text(g, clip(q.get("name").getAsString(), pw - 120), px + 42, qy + 7, done ? 0xFF3C9E74 : 0xFF1C3550);
            text(g, clip(q.get("task").getAsString(), pw - 80), px + 42, qy + 18, 0xFF55697C);
            textR(g, Math.min(prog, target) + "/" + target, px + pw - 20, qy + 7, done ? 0xFF3C9E74 : 0xFFE39A3B);
            bar(g, px + 42, qy + 30, pw - 74, prog, target, done ? 0xFF3C9E74 : accent);
            button(g, mx, my, px + 12, by, bw, 22, "Chat", CARD_HI, 0xFF1C3550, !waiting, () -> act("talk"));
            // Claim is enabled only for a finished quest with no pending request.
            button(g, mx, my, px + 20 + bw, by, bw, 22, done ? "Claim reward ✦" : "Not done yet",
                    done ? 0xFF3C9E74 : 0xFFFCFBF7, done ? 0xFFFFFFFF : 0xFF55697C, done && !waiting, () -> act("claim"));
        } else {
            card(g, px + 12, qy, pw - 24, 40, 0xFFFCFBF7, 0xFFE0D9CB);
            text(g, night ? "A hard task, a richer reward." : "A gentle task for a kind soul.", px + 20, qy + 7, 0xFF1C3550);
            // The Astral chance is appended only when `ticketChance` is positive.
            String reward = "Reward: " + i("rex") + " Rex · " + i("exp") + " EXP · +2 ♥"
                    + (i("ticketChance") > 0 ? " · " + i("ticketChance") + "% Astral" : "");
            text(g, clip(reward, pw - 40), px + 20, qy + 22, 0xFFB98510);
            button(g, mx, my, px + 12, by, bw, 22, "Chat", CARD_HI, 0xFF1C3550, !waiting, () -> act("talk"));
            button(g, mx, my, px + 20 + bw, by, bw, 22, "Ask for a quest", accent, 0xFF140E1E, !waiting, () -> act("take"));
        }
        // gacha balance corner
        textR(g, "✦ " + i("astral") + "   ◆ " + i("rexBal") + " Rex", px + pw - 30, py + 12, 0xFF55697C);
    }
}
