/*
 * Shows a pannable, zoomable top-down map inside a themed panel or, when the map setting is off, a
 * small panel offering to switch it back on. The buttons built in init and the mouse handlers
 * change the shared center, zoom index and mark mode, and set the view dirty. Each frame,
 * extractRenderState rebuilds the terrain texture from MapStore when needed and blits it. It then
 * draws overlays, homes, marks, players and themed buttons on top. worldX/worldZ and
 * screenX/screenY convert between screen pixels and world blocks from the same center and zoom, so
 * clicks and drawn markers agree. init must run before input or drawing, since it sets the panel
 * and map rectangles.
 */
package com.lanvanix.skills.client.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.lanvanix.skills.client.ClientHomes;
import com.lanvanix.skills.client.Waypoint;
import com.lanvanix.skills.client.ui.ClientSettings;
import com.lanvanix.skills.client.ui.Theme;
import com.lanvanix.skills.client.ui.ThemePacks;
import com.lanvanix.skills.client.ui.ThemeUI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * The full world map: drag to pan, scroll to zoom, and use MARK to place your own
 * colored marker on a clicked point. Other players appear as their face, your homes
 * as a house and your marks as stars.
 *
 * The terrain texture only redraws when the view or the map actually changes, at
 * most ~30 times a second.
 */
public class WorldMapScreen extends Screen {

	/**
	 * Side of the square texture in pixels; only its top-left mapW by mapH corner is filled and
	 * drawn, and both are capped at 512 so they always fit.
	 */
	private static final int TEX = 512;
	private static final Identifier TEX_ID = Identifier.fromNamespaceAndPath("ziellskills", "worldmap");
	/**
	 * Static, so it is created and registered once and reused by every later instance of this
	 * screen.
	 */
	private static DynamicTexture texture;

	/**
	 * Blocks per screen pixel, from 0.5 (two pixels per block) up to 16; a higher index shows more
	 * world, so zooming out raises the index.
	 */
	private static final float[] ZOOMS = {0.5f, 1f, 2f, 4f, 8f, 16f};
	/**
	 * These view fields are static, so reopening the map keeps the last zoom and center; the
	 * center starts null and is taken from the player on the first init.
	 */
	private static int zoomIndex = 2;
	private static Double centerX = null, centerZ = null;

	/**
	 * Panel and map rectangles in GUI pixels, set in init; the map rectangle is what drag, scroll,
	 * clicks and every marker are tested against.
	 */
	private int panelX, panelY, panelW, panelH;
	private int mapX, mapY, mapW, mapH;

	// throttle: rebuild the texture only when the view or data really changed
	private boolean dirtyView = true;
	/**
	 * lastRebuild limits view rebuilds in time; lastVersion is compared with MapStore.version so
	 * new map data forces a rebuild even without a view change.
	 */
	private long lastRebuild = 0;
	private int lastVersion = -1;

	/**
	 * Parallel lists: labels at index i is the text of the button at index i in painted, which the
	 * render pass redraws as themed buttons.
	 */
	private final java.util.List<net.minecraft.client.gui.components.Button> painted = new java.util.ArrayList<>();
	private final java.util.List<String> labels = new java.util.ArrayList<>();

	public WorldMapScreen() {
		super(net.minecraft.network.chat.Component.literal("Map"));
	}

	@Override
	protected void init() {
		// Cleared because init runs again on every resize, which rebuilds all buttons.
		painted.clear();
		labels.clear();

		// if the map has been switched off in settings, this screen does not draw the
		// map — it shows a small panel with a button to turn it back on
		if (!ClientSettings.mapEnabled()) {
			panelW = 260;
			panelH = 90;
			panelX = (this.width - panelW) / 2;
			panelY = (this.height - panelH) / 2;
			add(this.width / 2 - 100, panelY + panelH - 32, 110, "Turn map ON",
					"Start drawing the map again", () -> {
						ClientSettings.setMapEnabled(true);
						// Opens a fresh screen so init runs again, this time with the full map
						// layout.
						net.minecraft.client.Minecraft.getInstance().gui.setScreen(new WorldMapScreen());
					});
			add(this.width / 2 + 16, panelY + panelH - 32, 84, "Close", "", this::onClose);
			return;
		}

		var p = net.minecraft.client.Minecraft.getInstance().player;
		if (centerX == null && p != null) {
			centerX = p.getX();
			centerZ = p.getZ();
		}
		// The panel is at most 536 by 576, shrinks to fit the window and keeps at least 12 px from
		// the top.
		panelW = Math.min(this.width - 16, 536);
		panelH = Math.min(this.height - 20, 576);
		panelX = (this.width - panelW) / 2;
		panelY = Math.max(12, (this.height - panelH) / 2 + 4);
		mapX = panelX + 12;
		mapY = panelY + 28;
		mapW = Math.min(TEX, panelW - 24);
		// Leaves 28 px above the map for the title and info line and 34 px below for the button
		// row; e.g. panelH 576 gives 576 - 62 = 514, capped to 512.
		mapH = Math.min(TEX, panelH - 28 - 34);

		// Each add returns the x after its button plus a 3 px gap, so the row is laid out left to
		// right by chaining bx.
		int by = panelY + panelH - 28;
		int bx = panelX + 12;
		bx = add(bx, by, 20, "\u2212", "Zoom out", () -> {
			// Clamped at the last index, so extra clicks at 16 blocks per pixel do nothing.
			zoomIndex = Math.min(ZOOMS.length - 1, zoomIndex + 1);
			dirtyView = true;
		});
		bx = add(bx, by, 20, "+", "Zoom in", () -> {
			zoomIndex = Math.max(0, zoomIndex - 1);
			dirtyView = true;
		});
		bx = add(bx, by, 20, "\u25ce", "Back to me", () -> {
			var pl = net.minecraft.client.Minecraft.getInstance().player;
			if (pl != null) {
				centerX = pl.getX();
				centerZ = pl.getZ();
				dirtyView = true;
			}
		});
		// Toggles the static mark mode; the next short click on the map then places one mark and
		// turns it off.
		bx = add(bx + 4, by, 70, "MARK", "Click this, then click on the map to place a \u2605 mark",
				() -> markMode = !markMode);
		// opens the waypoint list
		bx = add(bx, by, 84, "\u2605 Waypoints", "List, rename, color, hide, delete (U)",
				() -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(new WaypointsScreen(this)));
		bx = add(bx, by, 74, "\u2699 Settings", "Minimap, radar, grid, slime chunks\u2026",
				() -> net.minecraft.client.Minecraft.getInstance().gui.setScreen(new MapSettingsScreen(this)));
		// turn the WHOLE map off (minimap + full map + scanning)
		add(panelX + panelW - 12 - 50, by, 50, "Close", "", this::onClose);
		// Saves the map before switching it off, then closes; the button sits left of Close with a
		// 3 px gap.
		add(panelX + panelW - 12 - 50 - 3 - 58, by, 58, "Map OFF",
				"Turn the whole map off (minimap, map, scanning)", () -> {
					MapStore.saveNow();
					ClientSettings.setMapEnabled(false);
					this.onClose();
				});
	}

	/**
	 * Builds a 20 px high button, sets a tooltip only for a non-empty tip, and records the button
	 * with its label so the themed draw can find it.
	 */
	private int add(int x, int y, int w, String label, String tip, Runnable action) {
		net.minecraft.client.gui.components.Button b = net.minecraft.client.gui.components.Button
				.builder(net.minecraft.network.chat.Component.literal(label), btn -> action.run())
				.bounds(x, y, w, 20).build();
		if (!tip.isEmpty()) {
			b.setTooltip(net.minecraft.client.gui.components.Tooltip
					.create(net.minecraft.network.chat.Component.literal(tip)));
		}
		addRenderableWidget(b);
		painted.add(b);
		labels.add(label);
		return x + w + 3;
	}

	private float zoom() {
		return ZOOMS[zoomIndex];
	}

	/**
	 * Moves the center by a third of the visible width or height per unit step; with mapW 512 and
	 * zoom 2, dx 1 moves it 341.3 blocks.
	 */
	private void pan(int dx, int dz) {
		centerX = centerX + dx * mapW * zoom() / 3.0;
		centerZ = centerZ + dz * mapH * zoom() / 3.0;
		dirtyView = true;
	}

	/**
	 * Screen to world: pixels from the map center times blocks per pixel; at zoom 2, a pixel 10
	 * right of center is centerX + 20.
	 */
	private double worldX(int screenX) {
		return centerX + (screenX - mapX - mapW / 2.0) * zoom();
	}

	private double worldZ(int screenY) {
		return centerZ + (screenY - mapY - mapH / 2.0) * zoom();
	}

	/**
	 * Inverse of worldX, rounded to the nearest pixel; world offsets are divided by zoom to get
	 * pixels.
	 */
	private int screenX(double wx) {
		return (int) Math.round(mapX + mapW / 2.0 + (wx - centerX) / zoom());
	}

	private int screenY(double wz) {
		return (int) Math.round(mapY + mapH / 2.0 + (wz - centerZ) / zoom());
	}

	// ---------------------------------------------------------------- input --
	private int lastMouseX, lastMouseY;
	private boolean pressedOnMap = false;

	// Dragging is handled from mouseDragged; the render pass only pans when no drag
	// event has arrived since the press.
	private boolean gotDragEvent = false;
	/**
	 * Static, so a pending mark survives closing and reopening the map.
	 */
	private static boolean markMode = false;
	/**
	 * Sum of |dx| + |dy| in pixels since the press; under 3 at release counts as a click, not a
	 * drag.
	 */
	private double dragDistance = 0;

	@Override
	public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
		if (!ClientSettings.mapEnabled()) return super.mouseClicked(event, doubleClick);
		// A left or right press inside the map starts tracking; presses elsewhere fall through to
		// the widgets.
		if (event.button() <= 1 && ThemeUI.over((int) event.x(), (int) event.y(), mapX, mapY, mapW, mapH)) {
			pressedOnMap = true;
			gotDragEvent = false;
			dragDistance = 0;
			lastMouseX = (int) event.x();
			lastMouseY = (int) event.y();
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dx, double dy) {
		if (pressedOnMap) {
			gotDragEvent = true;
			// Subtracting makes the map follow the cursor: dragging 10 px right at zoom 4 moves
			// the center 40 blocks toward negative X.
			centerX -= dx * zoom();
			centerZ -= dy * zoom();
			dragDistance += Math.abs(dx) + Math.abs(dy);
			dirtyView = true;
			return true;
		}
		return super.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
		if (pressedOnMap) {
			pressedOnMap = false;
			// barely moved = a click: it places a marker only in mark mode
			if (dragDistance < 3 && markMode) {
				clickMap((int) event.x(), (int) event.y());
				markMode = false; // one mark per activation
			}
			// Every press that began on the map is consumed here; outside mark mode or after a
			// longer drag it only ends the pan.
			return true;
		}
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		if (!ClientSettings.mapEnabled()) return super.mouseScrolled(x, y, scrollX, scrollY);
		if (ThemeUI.over((int) x, (int) y, mapX, mapY, mapW, mapH) && scrollY != 0) {
			double wx = worldX((int) x);
			double wz = worldZ((int) y);
			// Scrolling up lowers the index (zooms in), scrolling down raises it, clamped to the
			// array.
			zoomIndex = Math.max(0, Math.min(ZOOMS.length - 1, zoomIndex + (scrollY > 0 ? -1 : 1)));
			// Recenters so the world point under the cursor stays there: 100 px right of center at
			// zoom 2 is centerX + 200; after zooming to 1 the new center is that point minus 100.
			centerX = wx - (x - mapX - mapW / 2.0) * zoom();
			centerZ = wz - (y - mapY - mapH / 2.0) * zoom();
			dirtyView = true;
			return true;
		}
		return super.mouseScrolled(x, y, scrollX, scrollY);
	}

	// Places a mark at the clicked point of the map and toggles it as a waypoint.
	private void clickMap(int mouseX, int mouseY) {
		Minecraft mc = Minecraft.getInstance();

		if (mc.level == null || mc.player == null) return;
		// Floored so negative coordinates land in the right block, e.g. -0.3 becomes -1.
		int wx = (int) Math.floor(worldX(mouseX));
		int wz = (int) Math.floor(worldZ(mouseY));
		String dim = mc.level.dimension().identifier().toString();
		// the Y is where YOU are, not where the mouse hovered
		MapMarks.Mark m = MapMarks.add(null, dim, wx, mc.player.getBlockY(), wz);
		// The new mark is also passed to Waypoint.toggle as a home built from it.
		Waypoint.toggle(m.toHome());
	}

	// ---------------------------------------------------------------- draw ---
	private void rebuild(Theme t) {
		if (texture == null) {
			// Created lazily on the first rebuild.
			texture = new DynamicTexture("lanvanix_worldmap", TEX, TEX, true);
			Minecraft.getInstance().getTextureManager().register(TEX_ID, texture);
		}
		NativeImage img = texture.getPixels();
		// Forces the theme's dark frame color to full alpha; fog2 is a slightly darker shade of
		// it.
		int fog = (t.frameDark & 0xFFFFFF) | 0xFF000000;
		int fog2 = ThemeUI.shade(fog, 0.92f);
		float z = zoom();
		for (int y = 0; y < mapH; y++) {
			for (int x = 0; x < mapW; x++) {
				// Same mapping as worldX, but from pixel indices inside the texture instead of
				// screen coordinates.
				int wx = (int) Math.floor(centerX + (x - mapW / 2.0) * z);
				int wz = (int) Math.floor(centerZ + (y - mapH / 2.0) * z);
				int c = MapStore.color(wx, wz);
				// A color of 0 means no known terrain; it is filled with a checkerboard of 8-block
				// squares, e.g. wx 10, wz 3 gives 1 + 0, odd, so fog2.
				if (c == 0) {
					c = (((wx >> 3) + (wz >> 3)) & 1) == 0 ? fog : fog2;
				}
				img.setPixel(x, y, c);
			}
		}
		// Sends the edited pixels to the GPU copy; without it the blit would show the previous
		// image.
		texture.upload();
	}

	@Override
	public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY,
			float partialTick) {
		// fallback pan that follows the rendered cursor while no drag event has arrived
		if (pressedOnMap && !gotDragEvent && (mouseX != lastMouseX || mouseY != lastMouseY)) {
			double dx = mouseX - lastMouseX;
			double dy = mouseY - lastMouseY;
			centerX -= dx * zoom();
			centerZ -= dy * zoom();
			dragDistance += Math.abs(dx) + Math.abs(dy);
			dirtyView = true;
		}
		// Updated every frame so the fallback pan measures only the latest frame's movement.
		lastMouseX = mouseX;
		lastMouseY = mouseY;

		super.extractRenderState(g, mouseX, mouseY, partialTick);
		Minecraft mc = Minecraft.getInstance();
		Theme t = ClientSettings.theme();

		// with the map turned off no texture is rebuilt and no map is drawn
		if (!ClientSettings.mapEnabled()) {
			ThemeUI.panel(g, panelX, panelY, panelW, panelH, t);
			ThemeUI.ribbon(g, font, "MAP", this.width / 2, panelY - 7, t);
			ThemeUI.centered(g, font, "The map is turned OFF.", this.width / 2, panelY + 20, t.text);
			ThemeUI.centered(g, font, "No minimap, no scanning (saves a bit of FPS).", this.width / 2,
					panelY + 34, t.textSoft);
			// super has drawn the vanilla buttons already; themed buttons are painted over them
			// with the stored labels.
			for (int i = 0; i < painted.size(); i++) {
				var b = painted.get(i);
				ThemeUI.button(g, font, labels.get(i), b.getX(), b.getY(), b.getWidth(), 20,
						ThemeUI.over(mouseX, mouseY, b.getX(), b.getY(), b.getWidth(), 20), true, t);
			}
			return;
		}

		// load the map of the current world
		MapStore.ensureLoaded();
		// new data or a dragged view -> redraw; view redraws are capped at ~30fps
		long nowMs = System.currentTimeMillis();
		// A view change rebuilds at most once per 33 ms (about 30 per second); a changed map
		// version rebuilds at once.
		if ((dirtyView && nowMs - lastRebuild > 33) || lastVersion != MapStore.version) {
			lastRebuild = nowMs;
			rebuild(t);
			dirtyView = false;
			lastVersion = MapStore.version;
		}

		ThemeUI.panel(g, panelX, panelY, panelW, panelH, t);
		ThemeUI.ribbon(g, font, "MAP", this.width / 2, panelY - 7, t);
		// Draws only the mapW by mapH corner of the 512 by 512 texture, matching what rebuild
		// filled.
		g.blit(RenderPipelines.GUI_TEXTURED, TEX_ID, mapX, mapY, 0, 0, mapW, mapH, TEX, TEX);
		g.outline(mapX - 1, mapY - 1, mapW + 2, mapH + 2, t.trim);

		// Overlays are drawn after the terrain and before the markers, so markers stay on top.
		if (mc.level != null) {
			overlays(g, mc.level.dimension().identifier().toString());
		}

		if (mc.level != null) {
			String dim = mc.level.dimension().identifier().toString();
			// places
			for (ClientHomes.Home h : ClientHomes.all()) {
				if (h.dimension().equals(dim)) {
					marker(g, h, true, t);
				}
			}
			// your marks and the deaths, over the terrain
			for (MapMarks.Mark m : MapMarks.current()) {
				if (!m.visible || !m.dimension.equals(dim)) continue;
				int sx = screenX(m.x + 0.5);
				int sy = screenY(m.z + 0.5);
				if (!inside(sx, sy)) continue;
				if (m.death) {
					MapDraw.skull(g, sx, sy);
				} else {
					MapDraw.star(g, sx, sy, m.color);
				}
				label(g, m.name, sx, sy, m.death ? 0xFFFF8080 : m.color);
			}
			// other players reported by the server
			java.util.Set<java.util.UUID> shown = new java.util.HashSet<>();
			// Remote players are added to shown even when off the map, so the entity loop below
			// never draws them a second time.
			for (ClientMapInfo.Remote r : ClientMapInfo.players()) {
				// Skips yourself; you are drawn as the arrow at the end.
				if (mc.player != null && r.uuid().equals(mc.player.getUUID())) continue;
				if (!r.dimension().equals(dim)) continue;
				int sx = screenX(r.x() + 0.5);
				int sy = screenY(r.z() + 0.5);
				shown.add(r.uuid());
				if (!inside(sx, sy)) continue;
				var info = mc.getConnection() == null ? null
						: mc.getConnection().getPlayerInfo(r.uuid());
				// Uses the skin face when the connection has info for that UUID, otherwise a white
				// dot.
				if (info != null) {
					MapDraw.skinFace(g, info.getSkin().body().texturePath(), sx, sy);
				} else {
					MapDraw.dot(g, sx, sy, 0xFFFFFFFF);
				}
				label(g, r.name(), sx, sy - 2, 0xFFFFFFFF);
			}
			// rendered players nearby that the server list did not already show
			for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
				// Only players among the level's rendered entities; their exact position is used,
				// without the +0.5 block offset.
				if (!(e instanceof net.minecraft.world.entity.player.Player other)) continue;
				if (e == mc.player || shown.contains(e.getUUID())) continue;
				int sx = screenX(e.getX());
				int sy = screenY(e.getZ());
				if (!inside(sx, sy)) continue;
				MapDraw.face(g, other, sx, sy);
				label(g, other.getName().getString(), sx, sy - 2, 0xFFFFFFFF);
			}
			// Drawn last so your own arrow is over every other marker.
			if (mc.player != null) {
				int sx = screenX(mc.player.getX());
				int sy = screenY(mc.player.getZ());
				if (inside(sx, sy)) {
					MapDraw.arrow(g, sx, sy, mc.player.getYRot(), 0xFFFF2E5B, 0xFF1A1410);
				}
			}
		}

		// the info line: coordinates under the cursor, or instructions
		String info;
		if (ThemeUI.over(mouseX, mouseY, mapX, mapY, mapW, mapH)) {
			// Shows the floored block coordinates under the cursor.
			info = "X " + (int) Math.floor(worldX(mouseX)) + "   Z " + (int) Math.floor(worldZ(mouseY))
					+ (markMode ? "   •  \u2605 click where you want the mark" : "   •  drag to move, scroll to zoom");
		} else {
			// Cave mode shows a 16-block Y band from the layer, e.g. layer 4 gives Y 64 to 79;
			// zoom 0.5 shows as x2, the others as 1:n.
			info = (MapStore.inCave()
					? "\u26cf Cave map (Y " + (MapStore.layer * 16) + " to " + (MapStore.layer * 16 + 15) + ")   •   "
					: "") + "Zoom " + (zoom() < 1 ? "x2" : "1:" + (int) zoom())
					+ "   •   \u2302 homes   \u2605 marks";
		}
		ThemeUI.centered(g, font, info, this.width / 2, panelY + 15, t.textSoft);
		// a star at the pointer while it is placing
		if (markMode && ThemeUI.over(mouseX, mouseY, mapX, mapY, mapW, mapH)) {
			MapDraw.star(g, mouseX, mouseY, 0xFFFFC933);
		}

		for (int i = 0; i < painted.size(); i++) {
			var b = painted.get(i);
			String label = labels.get(i);
			// The MARK button's text follows mark mode; its entry in labels stays "MARK" so it is
			// found here.
			if (label.equals("MARK")) {
				label = markMode ? "\u2605 Click map\u2026" : "\u271a \u2605 Mark";
			}
			ThemeUI.button(g, font, label, b.getX(), b.getY(), b.getWidth(), 20,
					ThemeUI.over(mouseX, mouseY, b.getX(), b.getY(), b.getWidth(), 20), true, t);
		}
	}

	/**
	 * Overlays over the terrain: chunk grid and slime chunks.
	 */
	private void overlays(net.minecraft.client.gui.GuiGraphicsExtractor g, String dim) {
		// The grid needs 2 blocks per pixel or closer; slime chunks need the seed, the overworld
		// and zoom 4 or closer.
		boolean grid = ClientSettings.flag("chunkgrid", false) && zoom() <= 2;
		boolean slime = ClientSettings.flag("slime", false) && ClientMapInfo.hasSeed
				&& dim.equals("minecraft:overworld")
				&& zoom() <= 4f; // zoomed out, the map is chunkier than a slime chunk
		if (!grid && !slime) return;
		// Chunk indices of the visible corners; >> 4 floors, so block -1 maps to chunk -1, not 0.
		int x0 = (int) Math.floor(worldX(mapX)) >> 4;
		int x1 = (int) Math.floor(worldX(mapX + mapW)) >> 4;
		int z0 = (int) Math.floor(worldZ(mapY)) >> 4;
		int z1 = (int) Math.floor(worldZ(mapY + mapH)) >> 4;
		// Clips the fills so chunks overhanging the map edge do not draw outside it.
		g.enableScissor(mapX, mapY, mapX + mapW, mapY + mapH);
		int gridColor = 0x40000000;
		for (int cx = x0; cx <= x1; cx++) {
			for (int cz = z0; cz <= z1; cz++) {
				int sx = screenX(cx << 4);
				int sy = screenY(cz << 4);
				int ex = screenX((cx + 1) << 4);
				int ey = screenY((cz + 1) << 4);
				if (slime && ClientMapInfo.isSlimeChunk(cx, cz)) {
					g.fill(sx, sy, ex, ey, 0x5532E04A);
				}
				// Each chunk draws only its top and left 1 px edge; its neighbours supply the
				// rest.
				if (grid) {
					g.fill(sx, sy, ex, sy + 1, gridColor);
					g.fill(sx, sy, sx + 1, ey, gridColor);
				}
			}
		}
		g.disableScissor();
	}

	// A mark that is not on the map area draws nothing, instead of sticking to the edge.
	private boolean inside(int sx, int sy) {
		// A 2 px margin keeps icons off the map outline.
		return sx >= mapX + 2 && sx < mapX + mapW - 2 && sy >= mapY + 2 && sy < mapY + mapH - 2;
	}

	private void marker(net.minecraft.client.gui.GuiGraphicsExtractor g, ClientHomes.Home h, boolean home, Theme t) {
		int sx = screenX(h.x() + 0.5);
		int sy = screenY(h.z() + 0.5);
		if (!inside(sx, sy)) return;
		MapDraw.house(g, sx, sy);
		label(g, h.name(), sx, sy, 0xFFFFD0D8);
	}

	/**
	 * Draws a 10 px high dark box above the point, 6 px wider than the text, with the name
	 * centered on it.
	 */
	private void label(net.minecraft.client.gui.GuiGraphicsExtractor g, String name, int sx, int sy, int color) {
		int w = font.width(name) + 6;
		g.fill(sx - w / 2, sy - 15, sx + w / 2, sy - 5, 0xAA1A1410);
		ThemeUI.centered(g, font, name, sx, sy - 14, color);
	}

	@Override
	public void removed() {
		// re-apply theme packs as soon as the screen closes
		super.removed();
		// Runs after super; theme packs are reapplied only if they changed.
		ThemePacks.applyIfChanged();
	}

	@Override
	public boolean isPauseScreen() {
		// False, so the game is not paused while the map is open.
		return false;
	}
}
