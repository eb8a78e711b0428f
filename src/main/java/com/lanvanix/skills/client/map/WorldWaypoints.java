/*
 * Draws marks, deaths and homes on the HUD at the screen point where their world position appears,
 * with name and distance. render skips everything when the UI is hidden, the map or flag is off,
 * or a screen is open; it derives a focal length and angles from the player's eye, and draw
 * projects each target by hand and picks its icon.
 */
package com.lanvanix.skills.client.map;

import com.lanvanix.skills.client.ClientHomes;
import com.lanvanix.skills.client.HideUi;
import com.lanvanix.skills.client.ui.ClientSettings;
import com.lanvanix.skills.client.ui.ThemeUI;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Your waypoints and homes projected into the world, over what you are looking at.
 *
 * It is drawn with matrix-free projection only (the same math as a camera), from
 * the player's eye position and rotation.
 */
public final class WorldWaypoints {
	private WorldWaypoints() {}

	public static void register() {
		// Added last, so it draws over earlier HUD elements.
		HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("ziellskills", "world_waypoints"),
				(g, d) -> render(g));
	}

	private static void render(GuiGraphicsExtractor g) {
		if (HideUi.hidden || !ClientSettings.mapEnabled() || !ClientSettings.flag("worldwaypoints", true)) return;
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer p = mc.player;
		if (p == null || mc.level == null || mc.gui.screen() != null) return;
		String dim = mc.level.dimension().identifier().toString();

		Vec3 eye = p.getEyePosition(1.0f);
		double fov = mc.options.fov().get();
		// Focal length in GUI pixels from the vertical field of view: fov 70 and guiHeight 240
		// give 120 / tan 35° ≈ 171.
		double f = (g.guiHeight() / 2.0) / Math.tan(Math.toRadians(fov / 2.0));
		double yaw = Math.toRadians(p.getYRot());
		double pitch = Math.toRadians(p.getXRot());

		// your marks and deaths, within the waypoint range
		for (MapMarks.Mark m : MapMarks.current()) {
			if (!m.visible || !m.dimension.equals(dim)) continue;
			draw(g, mc, eye, yaw, pitch, f, m.x + 0.5, m.y + 1.2, m.z + 0.5,
					m.name, m.death ? 0xFFFF5050 : m.color, m.death ? 2 : 1);
		}
		// homes, unless turned off in settings
		if (!ClientSettings.flag("worldhomes", true)) return;
		// Reached only when the worldhomes flag is on; marks are drawn first either way.
		for (ClientHomes.Home h : ClientHomes.all()) {
			if (!h.dimension().equals(dim)) continue;
			draw(g, mc, eye, yaw, pitch, f, h.x() + 0.5, h.y() + 1.2, h.z() + 0.5,
					"\u2302 " + h.name(), 0xFFFF9EC4, 0);
		}
	}

	// kind: 0 = place, 1 = mark, 2 = death (skull)
	private static void draw(GuiGraphicsExtractor g, Minecraft mc, Vec3 eye,
			double yaw, double pitch, double f,
			double tx, double ty, double tz, String name, int color, int kind) {
		double dx = tx - eye.x, dy = ty - eye.y, dz = tz - eye.z;
		double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Targets closer than 3 blocks or beyond the range setting are skipped.
		if (dist < 3 || dist > ClientSettings.waypointRange()) return;

		// projects onto the screen: same thing the camera does
		double fx = -Math.sin(yaw), fz = Math.cos(yaw);
		// Yaw 0 faces +Z: forward is (-sin, cos) and right is (-cos, -sin) in X and Z.
		double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
		double right = dx * rx + dz * rz;
		double fwdH = dx * fx + dz * fz;
		// Rotates by pitch to get depth zc and height yc in camera space.
		double zc = fwdH * Math.cos(pitch) - dy * Math.sin(pitch);
		double yc = fwdH * Math.sin(pitch) + dy * Math.cos(pitch);
		if (zc < 0.5) return; // behind you: nothing to draw

		// Perspective divide: offsets over depth times focal length from the screen center; y is
		// flipped because screen y grows downward.
		int sx = (int) Math.round(g.guiWidth() / 2.0 + (right / zc) * f);
		int sy = (int) Math.round(g.guiHeight() / 2.0 - (yc / zc) * f);
		// Kept within 40 px sideways or 20 px vertically past the screen, so labels partly off the
		// edge still show.
		if (sx < -40 || sx > g.guiWidth() + 40 || sy < -20 || sy > g.guiHeight() + 20) return;

		if (kind == 0) {
			MapDraw.house(g, sx, sy);
		} else if (kind == 2) {
			MapDraw.skull(g, sx, sy);
		} else {
			MapDraw.star(g, sx, sy, color);
		}
		// From 1000 blocks up the distance shows in km with one decimal, e.g. 1534 as 1.5km; below
		// that, as whole meters.
		String text = name + "  "
				+ (dist >= 1000 ? String.format("%.1fkm", dist / 1000.0) : (int) dist + "m");
		int w = mc.font.width(text) + 6;
		g.fill(sx - w / 2, sy - 16, sx + w / 2, sy - 5, 0x99000000);
		// Alpha is forced to full so a color without alpha still shows.
		ThemeUI.centered(g, mc.font, text, sx, sy - 14, color | 0xFF000000);
	}
}
