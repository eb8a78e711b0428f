/*
 * Draws one scrolling profile page inside the CleanScreen panel. It holds a player card (title,
 * rank, currencies, halo switch), a name tag icon grid, two navigation buttons, and a block of
 * client GUI settings. draw lays out the fixed header, then renders content and settings shifted
 * up by the scroll offset inside a scissor. Afterwards it moves or drops the click regions those
 * methods added to hots, so hit-testing matches what is on screen. Server-backed values are read
 * from ClientGacha every frame. Settings changes that affect theme packs are only marked and get
 * applied once, when the screen is removed.
 */
package com.lanvanix.skills.client;

import com.lanvanix.skills.Skill;
import com.lanvanix.skills.client.gacha.ClientGacha;
import com.lanvanix.skills.client.ui.Celestial;
import com.lanvanix.skills.client.ui.CleanScreen;
import com.lanvanix.skills.client.ui.ClientSettings;
import com.lanvanix.skills.client.ui.Theme;
import com.lanvanix.skills.client.ui.ThemeDecor;
import com.lanvanix.skills.client.ui.ThemePacks;
import com.lanvanix.skills.rank.NameIcons;
import com.lanvanix.skills.rank.RankTitle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Profile: name, title, rank, currencies, name tag icon and GUI settings. */
public class ProfileScreen extends CleanScreen {

	@Override protected int panelH() { return 300; }

	// Scrolls as one page.
	private int scroll = 0, maxScroll = 0, tipY = 0, viewTop, viewBottom;
	/** One authored size for every screen; nothing stretches to fill, and it scrolls instead of shrinking. */
	private static final int CONTENT_H = 530;

	/**
	 * The sync request goes out only while ClientGacha.known is false; until the reply lands, the
	 * page draws whatever ClientGacha already holds.
	 */
	public ProfileScreen(Screen parent) {
		super("Profile", parent);
		if (!ClientGacha.known) ClientGacha.send("sync"); // ask the server for the data if it is not known yet
	}

	/** The name tag icon picked on this screen. */
	private static String chosen = "";

	@Override
	protected void draw(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
		Celestial.star(g, px + 21, py + 16, 4, 0xFFE39A3B);
		textS(g, "Profile", px + 30, py + 11, 1.4f, 0xFF1C3550);
		closeButton(g, mx, my);
		g.fill(px + 14, py + 32, px + pw - 14, py + 33, 0xFFE0D9CB);

		// The viewport starts just under the header divider and ends 6 px above the panel bottom;
		// with ph 300 it is 260 px tall, so maxScroll is 530 - 260 = 270.
		viewTop = py + 34;
		viewBottom = py + ph - 6;
		maxScroll = Math.max(0, CONTENT_H - (viewBottom - viewTop));
		// Re-clamped every frame because maxScroll can change between frames, for example if the
		// panel size changes.
		scroll = Math.max(0, Math.min(maxScroll, scroll));
		// Outside the viewport, content receives a far-off y so nothing inside it hovers; inside,
		// adding scroll turns the screen y into the unscrolled content y that content lays out in.
		boolean inView = my >= viewTop && my < viewBottom;
		// The real screen y is kept for tooltips, because content only sees the scrolled y.
		tipY = my;
		// Regions added after this index belong to the scrolled content and still use unscrolled y
		// values.
		int hotsBefore = hots.size();
		g.enableScissor(px + 2, viewTop, px + pw - 2, viewBottom);
		g.pose().pushMatrix();
		g.pose().translate(0, -scroll);
		content(g, mx, inView ? my + scroll : -10000);
		g.pose().popMatrix();
		g.disableScissor();
		// content shifts up; keep only the regions still showing.
		for (int i = hots.size() - 1; i >= hotsBefore; i--) {
			Hot h = hots.get(i);
			int y0 = h.y() - scroll;
			if (y0 + h.h() <= viewTop || y0 >= viewBottom) hots.remove(i);
			else {
				int top = Math.max(y0, viewTop), bot = Math.min(y0 + h.h(), viewBottom);
				hots.set(i, new Hot(h.x(), top, h.w(), bot - top, h.action()));
			}
		}
		if (maxScroll > 0) {
			int tx = px + pw - 7, th = viewBottom - viewTop;
			// The knob height is proportional to the visible share, with a floor of 20: 260 * 260
			// / 530 = 127 px.
			int kh = Math.max(20, th * th / CONTENT_H);
			// The knob sits at viewTop when scroll is 0 and at viewTop + (260 - 127) = viewTop +
			// 133 at maxScroll.
			int ky = viewTop + (th - kh) * scroll / maxScroll;
			g.fill(tx, viewTop + 2, tx + 2, viewBottom - 2, 0x33000000);
			round(g, tx - 1, ky, 4, kh, over(mx, my, tx - 3, viewTop, 8, th) ? TEAL : 0xFFC9BFAE);
			// The hint shows until the bottom is reached; its alpha pulses between 0.6 and 1.0
			// from the absolute sine of the clock.
			if (scroll < maxScroll)
				textC(g, "▼ GUI settings", px + pw / 2, viewBottom - 10,
						alpha(TEAL, 0.6f + 0.4f * (float) Math.abs(Math.sin(System.currentTimeMillis() / 500.0))));
		}
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		// Each wheel step moves 18 px; a positive sy lowers the offset, the result is clamped to
		// [0, maxScroll], and the event is always consumed.
		scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.round(sy * 18)));
		return true;
	}

	/**
	 * Everything here is laid out in unscrolled coordinates; draw applies the translation and
	 * fixes the click regions.
	 */
	private void content(GuiGraphicsExtractor g, int mx, int my) {
		Minecraft mc = Minecraft.getInstance();
		String name = mc.player == null ? "You" : mc.player.getName().getString();
		int x = px + 16, y = py + 42, w = pw - 32;

		// Left card: your name, your title, your rank, your currencies, and which glyph floats over you.
		int lw = (w - 10) / 2;
		card(g, x, y, lw, 150, 0xFFFCFBF7, 0xFFE0D9CB);
		Celestial.sky(g, x + 1, y + 1, lw - 2, 31, false, 11);
		// With no icon picked yet, the card shows the "star" glyph.
		String glyph = NameIcons.glyph(chosen.isEmpty() ? "star" : chosen);
		g.pose().pushMatrix();
		g.pose().translate(x + 12, y + 12);
		g.pose().scale(1.6f, 1.6f);
		g.text(font, Component.literal(glyph), 0, 0, 0xFFFFFFFF, false);
		g.pose().popMatrix();
		// The clip width is divided by 1.6 because the name is drawn at 1.6x scale.
		textS(g, clip(name, (int) ((lw - 44) / 1.6f)), x + 32, y + 12, 1.6f, 0xFFFFFFFF);

		// Level and title: earned from skills on your own levels.
		int total = 0;
		// The total is the sum of all skill levels, shown against a maximum of 100 per skill.
		for (Skill s : Skill.values()) total += ClientSkillData.level(s);
		RankTitle rt = RankTitle.forTotal(total);
		int ry = y + 36;
		text(g, "Title", x + 12, ry, 0xFF9AA6B0);
		textR(g, "Lv " + total + " / " + (Skill.values().length * 100), x + lw - 12, ry, 0xFF55697C);

		// Which badge wears your title. The skill-earned one is always here, first.
		boolean hasEcho = ClientGacha.BP_OWNED.contains("title_echo");
		boolean hasStaff = !ClientGacha.staffTitle.isEmpty();
		// The staff title counts as worn only when one exists and the staffOn flag is set.
		boolean staffOn = hasStaff && ClientGacha.staffOn;
		// A worn Staff title takes precedence over Echo Warden.
		boolean echoOn = hasEcho && ClientGacha.bpTitleOn && !staffOn;
		List<TitleOpt> opts = new ArrayList<>();
		// Exactly one of skillOn, echoOn and staffOn is true, so exactly one chip shows as worn.
		boolean skillOn = !echoOn && !staffOn; // the skill title has no lock; it is yours by playing
		// Picking the skill title sends both off messages, which clears whichever other title was
		// worn.
		opts.add(new TitleOpt(true, skillOn, NameIcons.badgeGlyph(rt), rt.displayName + " (skill title)", () -> {
			ClientGacha.send("bp:wear:staff:off");
			ClientGacha.send("bp:wear:title:off");
		}));
		opts.add(new TitleOpt(hasEcho, echoOn, "\ue040",
				hasEcho ? "Echo Warden (Battle Pass)" : "Battle Pass Premium Lv 15",
				() -> { ClientGacha.send("bp:wear:staff:off"); ClientGacha.send("bp:wear:title:on"); }));
		// The staff option is listed only when ClientGacha.staffTitle is non-empty, so the list
		// has two or three entries.
		if (hasStaff) opts.add(new TitleOpt(true, staffOn, NameIcons.staffGlyph(ClientGacha.staffTitle), "Staff title",
				() -> ClientGacha.send("bp:wear:staff:on")));
		titleRow(g, mx, my, x + 12, ry + 11, lw - 24, opts);

		// Evanthe rank and progress to the next one.
		ry += 34;
		text(g, "Evanthe rank", x + 12, ry, 0xFF9AA6B0);
		text(g, ClientGacha.evTitle, x + 12, ry + 11, ink(ClientGacha.evColor));
		textR(g, "Rank " + ClientGacha.evRank, x + lw - 12, ry + 11, 0xFF55697C);
		bar(g, x + 12, ry + 24, lw - 24, ClientGacha.evInto, ClientGacha.evNeed, ink(ClientGacha.evColor));

		// Currencies: Astral and Rex.
		ry += 34;
		text(g, ClientGacha.tickets + " Astral", x + 12, ry, 0xFFE39A3B);
		textR(g, ClientGacha.rex + " Rex", x + lw - 12, ry, 0xFFB98510);

		// Warden's Halo: an on/off switch when owned, otherwise the level that unlocks it.
		ry += 14;
		// An unowned halo shows the unlocking level instead of a switch.
		boolean hasHalo = ClientGacha.BP_OWNED.contains("halo_echo");
		text(g, "Warden's Halo", x + 12, ry + 4, hasHalo ? 0xFF1C3550 : 0xFF9AA6B0);
		if (hasHalo) {
			boolean on = ClientGacha.bpHaloOn;
			// on is captured before the click, so the lambda flips the local flag at once and
			// sends the opposite state; the switch updates without waiting for the server.
			button(g, mx, my, x + lw - 58, ry, 46, 16, on ? "On" : "Off", on ? Celestial.TEAL : 0xFFD9D3C6, 0xFFFFFFFF, true,
					() -> { ClientGacha.bpHaloOn = !on; ClientGacha.send("bp:wear:halo:" + (on ? "off" : "on")); });
		} else textR(g, "Battle Pass Lv 28", x + lw - 12, ry + 4, 0xFF9AA6B0);

		// Right card: the name tag glyph picker.
		int rx = x + lw + 10;
		card(g, rx, y, lw, 150, 0xFFFCFBF7, 0xFFE0D9CB);
		Celestial.crescent(g, rx + lw - 16, y + 14, 6, 0x66D9B470);
		text(g, "Name tag icon", rx + 12, y + 10, 0xFF1C3550);
		text(g, "Shown in front of your name", rx + 12, y + 21, 0xFF9AA6B0);

		// Icon grid; icons that would run past the card's bottom edge are left out.
		int cols = 7, size = 22, gap = 3;
		// Seven 22 px cells with 3 px gaps make a 172 px row, centred in the card.
		int gx = rx + (lw - (cols * size + (cols - 1) * gap)) / 2, gy = y + 36;
		for (int i = 0; i < NameIcons.ICONS.size(); i++) {
			String icon = NameIcons.ICONS.get(i);
			int bx = gx + (i % cols) * (size + gap), by = gy + (i / cols) * (size + gap);
			// Rows only grow downward, so the first icon that overflows the card ends the loop.
			if (by + size > y + 146) break;
			boolean sel = icon.equals(chosen), hov = over(mx, my, bx, by, size, size);
			round(g, bx, by, size, size, sel ? CARD_HI : (hov ? 0xFFEFEAE0 : 0xFFF4F1EA));
			if (sel) g.fill(bx + 4, by + size - 2, bx + size - 4, by + size - 1, 0xFFE39A3B);
			// Glyph drawn scaled up.
			g.pose().pushMatrix();
			g.pose().translate(bx + 4, by + 4);
			g.pose().scale(1.6f, 1.6f);
			g.text(font, Component.literal(NameIcons.glyph(icon)), 0, 0, 0xFFFFFFFF, false);
			g.pose().popMatrix();
			// The chosen icon is stored in a static field, so it is kept between openings of the
			// screen, and it is sent to the server as "icon:<name>".
			hots.add(new Hot(bx, by, size, size, () -> { click(); chosen = icon; LanvanixSkillsClient.sendAction("icon:" + icon); }));
			// tipY is used because my here is already shifted by scroll.
			if (hov) g.setTooltipForNextFrame(Component.literal(icon), mx, tipY);
		}
		// The Battle Pass ones, after the free ones: shown, but unearned until the right level.
		String[][] pass = {{"echostar", "1"}, {"moonring", "10"}, {"soulskull", "35"}};
		for (int k = 0; k < pass.length; k++) {
			// Pass icons continue the free icons' indices, so they fill the same grid right after
			// them.
			int i = NameIcons.ICONS.size() + k;
			String icon = pass[k][0];
			int bx = gx + (i % cols) * (size + gap), by = gy + (i / cols) * (size + gap);
			if (by + size > y + 146) break;
			// Ownership is looked up under the "icon_" prefix.
			boolean have = ClientGacha.BP_OWNED.contains("icon_" + icon), sel = icon.equals(chosen);
			boolean hov = over(mx, my, bx, by, size, size);
			round(g, bx, by, size, size, sel ? CARD_HI : (hov && have ? 0xFFEFEAE0 : 0xFFF4F1EA));
			g.fill(bx + 2, by, bx + size - 2, by + 1, Celestial.TEAL);
			if (sel) g.fill(bx + 4, by + size - 2, bx + size - 4, by + size - 1, 0xFFE39A3B);
			g.pose().pushMatrix();
			g.pose().translate(bx + 4, by + 4);
			g.pose().scale(1.6f, 1.6f);
			// Unowned pass icons draw at reduced alpha.
			g.text(font, Component.literal(NameIcons.glyph(icon)), 0, 0, have ? 0xFFFFFFFF : 0x66FFFFFF, false);
			g.pose().popMatrix();
			// Only owned pass icons get a click region; unowned ones show the required level in a
			// tooltip.
			if (have) hots.add(new Hot(bx, by, size, size, () -> { click(); chosen = icon; LanvanixSkillsClient.sendAction("icon:" + icon); }));
			if (hov) g.setTooltipForNextFrame(Component.literal(have
					? icon + " (Battle Pass)" : "Battle Pass Premium Lv " + pass[k][1]), mx, tipY);
		}

		// Buttons to the leaderboard and the skills screen.
		int by = y + 160, bw = (w - 10) / 2;
		button(g, mx, my, x, by, bw, 26, "♛  Leaderboard", 0xFF7A5BC8, 0xFFFFFFFF, true,
				() -> LanvanixSkillsClient.sendAction("rank:open"));
		button(g, mx, my, x + bw + 10, by, bw, 26, "✦  Skills", 0xFF4A9C8C, 0xFFFFFFFF, true,
				() -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(new SkillsScreen(this)));

		// How to top up Rex and the Premium Pass.
		textC(g, clip("Top up Rex & Premium Pass: chat " + ClientGacha.contact + " on Discord  ·  /topup",
				pw - 24), px + pw / 2, by + 34, 0xFFE39A3B);

		// Settings begin 54 px below the buttons, leaving room for the top-up line.
		settings(g, mx, my, x, by + 54, w);
	}

	/** GUI settings, saved on this PC. */
	private void settings(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w) {
		Celestial.star(g, x + 5, y + 5, 4, 0xFFE39A3B);
		textS(g, "GUI settings", x + 14, y, 1.2f, 0xFF1C3550);
		text(g, "Saved on this PC · menus reload once when you close Profile", x + 14, y + 13, 0xFF9AA6B0);
		g.fill(x, y + 25, x + w, y + 26, 0xFFE0D9CB);

		int ty = y + 32;
		// Theme stepper: ‹ name › with a swatch strip.
		Theme t = ClientSettings.theme();
		card(g, x, ty, w, 34, 0xFFFCFBF7, 0xFFE0D9CB);
		text(g, "Theme", x + 10, ty + 7, 0xFF55697C);
		text(g, "Vanilla menus, chests, buttons, ESC", x + 10, ty + 19, 0xFF9AA6B0);
		int nx = x + w - 196;
		button(g, mx, my, nx, ty + 8, 18, 18, "‹", 0xFFF4F1EA, 0xFF1C3550, true, () -> setTheme(t.previous()));
		round(g, nx + 22, ty + 8, 150, 18, t.celestial() ? Celestial.ICE : 0xFFF4F1EA);
		textC(g, clip(t.displayName, 140), nx + 97, ty + 13, 0xFF1C3550);
		// Swatches of four of the theme's colours.
		int[] sw = {t.frame, t.paper, t.trim, t.button};
		for (int i = 0; i < sw.length; i++)
			g.fill(nx + 26 + i * 6, ty + 24, nx + 31 + i * 6, ty + 26, sw[i]);
		button(g, mx, my, nx + 176, ty + 8, 18, 18, "›", 0xFFF4F1EA, 0xFF1C3550, true, () -> setTheme(t.next()));

		// Sky colour picker: one gradient dot per variant.
		int cy = ty + 40;
		card(g, x, cy, w, 30, 0xFFFCFBF7, 0xFFE0D9CB);
		text(g, "Sky colour", x + 10, cy + 6, 0xFF55697C);
		text(g, "Gold stays, the sky changes", x + 10, cy + 17, 0xFF9AA6B0);
		int cur = ClientSettings.skyColor();
		String[] names = Celestial.VARIANT_NAMES;
		// The dots are right-aligned: each takes 18 px plus a 4 px gap, counted back from 10 px
		// inside the card edge.
		int dot = 18, gx = x + w - 10 - names.length * (dot + 4);
		for (int i = 0; i < names.length; i++) {
			int bx = gx + i * (dot + 4), by = cy + 6;
			boolean sel = i == cur, hov = over(mx, my, bx, by, dot, dot);
			if (sel) round(g, bx - 2, by - 2, dot + 4, dot + 4, 0xFFE39A3B);
			g.fillGradient(bx, by, bx + dot, by + dot,
					Celestial.variantColor(i, 5), Celestial.variantColor(i, 6));
			Celestial.star(g, bx + dot / 2, by + dot / 2, 3, 0xEEFFFFFF);
			// Copied into an effectively final local so the lambda captures this dot's index.
			int pick = i;
			if (hov) {
				g.setTooltipForNextFrame(net.minecraft.network.chat.Component.literal(names[i]), mx, tipY);
				// The click region exists only while the dot is hovered, so a dot is clickable
				// only while the pointer is inside the viewport.
				hots.add(new Hot(bx, by, dot, dot, () -> { click(); setSky(pick); }));
			}
		}

		// Toggles, two per row.
		String[][] rows = {
				{ "lanvanix_only", "true", "Lanvanix look only on Lanvanix servers", "Vanilla look on other servers" },
				{ "lanvanix_hud", "true", "Lanvanix HUD", "Hotbar, XP, off-hand" },
				{ "theme_packs", "true", "Lanvanix GUI skin", "OFF = use your own pack" },
				{ "shaped", "false", "Shaped menus", "Chest lid, backpack, table" },
				{ "decor", "true", "Ornaments", "Line art around menus & ESC" },
				{ "silhouette", "true", "Lid / bag / table shapes", "Needs Shaped menus" },
				{ "theme_lock", "true", "Keep my theme", "Fixes a theme that got lost" },
				{ "dock_side", "false", "Menus on the side", "Lanvanix menus dock left" },
				{ "station_buttons", "true", "Station buttons", "Quick buttons at stations" },
				{ "immersive_auto", "false", "Stations auto", "Open stations by looking" },
				{ "chibi", "true", "Chibi kids", "Big-head villager kids" } };
		int cw = (w - 8) / 2, ry = cy + 38;
		for (int i = 0; i < rows.length; i++) {
			String[] r = rows[i];
			int rx = x + (i % 2) * (cw + 8), rr = ry + (i / 2) * 28;
			// The second column is the flag's default, used when no value has been saved.
			boolean def = Boolean.parseBoolean(r[1]);
			boolean on = ClientSettings.flag(r[0], def);
			boolean hov = over(mx, my, rx, rr, cw, 24);
			card(g, rx, rr, cw, 24, hov ? 0xFFEFEAE0 : 0xFFFCFBF7, 0xFFE0D9CB);
			text(g, clip(r[2], cw - 44), rx + 8, rr + 4, 0xFF1C3550);
			text(g, clip(r[3], cw - 44), rx + 8, rr + 14, 0xFF9AA6B0);
			int sx = rx + cw - 32, sy = rr + 7;
			round(g, sx, sy, 24, 10, on ? TEAL : 0xFFD9D3C6);
			Celestial.disc(g, on ? sx + 18 : sx + 5, sy + 4, 3, on ? 0xFFFFFFFF : 0xFFF4F1EA);
			if (on) Celestial.star(g, sx + 6, sy + 4, 1, 0xFFE39A3B);
			String key = r[0];
			hots.add(new Hot(rx, rr, cw, 24, () -> { click(); ClientSettings.toggleFlag(key, def);
				// These three keys change which theme packs apply, so they are marked to be
				// reapplied when Profile closes.
				if (key.equals("lanvanix_only") || key.equals("theme_packs") || key.equals("shaped")) ThemePacks.markChanged(); }));
		}

		// Levels get a cycling button, not a toggle.
		int last = ry + ((rows.length + 1) / 2) * 28;
		button(g, mx, my, x + w - 120, last, 120, 18, "Ornament size: " + ThemeDecor.sizeName(),
				0xFFF4F1EA, 0xFF1C3550, true, () -> ClientSettings.cycleLevel("decor_size", 1, 2));

		// Key hints.
		text(g, "Keys: K skills · H homes · B bag · N night vision", x, last + 5, 0xFF55697C);
	}

	private static void setTheme(Theme t) { ClientSettings.setTheme(t); }

	/**
	 * Moves the sky colour to variant v by stepping forward, since only a next step is available.
	 */
	private static void setSky(int v) {
		Theme t = ClientSettings.theme();
		// The list moves in one direction; go around it until we land on the pick.
		while (ClientSettings.skyColor() != v) ClientSettings.nextSkyColor();
		// If stepping the sky changed the current theme, packs are marked for reapply on close.
		if (t != ClientSettings.theme()) ThemePacks.markChanged();
	}

	/** One way to wear a title: the badge glyph above your name. */
	private record TitleOpt(boolean have, boolean on, String badge, String tip, Runnable pick) {}

	/** Index of the first title shown; titles page when there are more than fit. */
	private static int titleOff = 0;
	private static final int TITLES_SHOWN = 2;

	/** Paged picker: ‹ badges › with a few shown at a time when you own more. */
	private void titleRow(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, List<TitleOpt> opts) {
		// At most two chips show; arrows and page dots appear only when there are more options
		// than that.
		int n = opts.size(), shown = Math.min(TITLES_SHOWN, n);
		boolean slide = n > shown;
		// Clamped every frame because the option count can shrink, for example when a staff title
		// goes away, while the static offset keeps its old value.
		titleOff = Math.max(0, Math.min(n - shown, titleOff));
		int aw = slide ? 14 : 0, gap = 6;
		int cx = x + (slide ? aw + 2 : 0);
		int avail = w - (slide ? 2 * (aw + 2) : 0);
		// The chip width splits what is left after the arrows and gaps; for example, 120 px with
		// no arrows gives (120 - 6) / 2 = 57 px per chip.
		int cw = (avail - gap * (shown - 1)) / shown;
		if (slide) {
			boolean canL = titleOff > 0, canR = titleOff < n - shown;
			button(g, mx, my, x, y, aw, 16, "‹", 0xFFF4F1EA, canL ? 0xFF1C3550 : 0xFF9AA6B0, canL, () -> titleOff--);
			button(g, mx, my, x + w - aw, y, aw, 16, "›", 0xFFF4F1EA, canR ? 0xFF1C3550 : 0xFF9AA6B0, canR, () -> titleOff++);
			// One 3 px dot per option, 6 px apart and centred; the dots of the visible window are
			// highlighted.
			for (int i = 0; i < n; i++)
				g.fill(x + w / 2 - n * 3 + i * 6, y + 19, x + w / 2 - n * 3 + i * 6 + 3, y + 20,
						i >= titleOff && i < titleOff + shown ? 0xFFE39A3B : 0xFFE0D9CB);
		}
		for (int k = 0; k < shown; k++) {
			TitleOpt o = opts.get(titleOff + k);
			int bx = cx + k * (cw + gap);
			// A null plain label sends titleChip down the badge path.
			titleChip(g, mx, my, bx, y, cw, o.have(), o.on(), null, 0, o.badge(), o.pick());
			if (over(mx, my, bx, y, cw, 16))
				g.setTooltipForNextFrame(net.minecraft.network.chat.Component.literal(o.tip()), mx, tipY);
		}
	}

	/** One title chip: a badge glyph, or a plain label when there is no badge. */
	private void titleChip(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, boolean have, boolean on,
			String plain, int plainCol, String badge, Runnable pick) {
		// Only owned chips that are not already worn react to hover, so worn or locked chips never
		// get a click region.
		boolean hov = have && !on && over(mx, my, x, y, w, 16);
		round(g, x, y, w, 16, on ? CARD_HI : (hov ? 0xFFEFEAE0 : 0xFFF4F1EA));
		if (on) g.fill(x + 4, y + 15, x + w - 4, y + 16, 0xFFE39A3B);
		if (badge != null) {
			// The badge shrinks to fit the chip width, centred.
			g.pose().pushMatrix();
			int bw = Math.max(1, font.width(badge));
			// The scale never goes above 1; a 60 px badge in a 40 px chip scales to 34 / 60 ≈
			// 0.57.
			float sc = Math.min(1.0f, (w - 6) / (float) bw);
			// The offset centres the scaled badge horizontally and roughly vertically on the 16 px
			// chip.
			g.pose().translate(x + w / 2f - bw / 2f * sc, y + 8 - 4.5f * sc);
			g.pose().scale(sc, sc);
			g.text(font, Component.literal(badge), 0, 0, have ? 0xFFFFFFFF : 0x55FFFFFF, false);
			g.pose().popMatrix();
		} else textC(g, clip(plain, w - 6), x + w / 2, y + 4, ink(plainCol & 0xFFFFFF));
		if (hov) hots.add(new Hot(x, y, w, 16, () -> { click(); pick.run(); }));
	}

	@Override public void removed() {
		super.removed();
		// Theme pack changes marked during the session are applied once here, after the screen
		// closes.
		ThemePacks.applyIfChanged();
	}
}
