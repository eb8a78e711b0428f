/*
 * Brings the cosmetic markers on a player's inventory items in line with the worn picks stored in
 * GachaStore.PlayerData. apply resolves each slot's pick to a SkinCatalog skin value, with an
 * empty string meaning vanilla, after filtering by ownership, OP status or Gacha.canWear. It then
 * walks every inventory slot and passes each item to update, cons and hide. Those three copy the
 * item's CustomData tag, change only their own keys, and write the tag back, removing the
 * component when it ends up empty. Each compares the current value with the wanted one first, so
 * repeated calls leave already-correct items alone.
 */
package com.lanvanix.skills.gacha;

import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/**
 * Applies worn cosmetics onto the matching items in a player's inventory.
 *
 * Every applied item is MARKED: a CustomData skin tag ("lanvanix_skin"/"lanvanix_wings"/...) plus the flag
 * "lanvanix_skin_auto". An item carrying a skin tag WITHOUT the flag is left untouched. Clearing what we
 * set means removing the tag (+ restoring the prototype model where we set one). Re-applying is
 * idempotent.
 */
public final class SkinApplier {

	private SkinApplier() {}

	/** Marker: this item's skin was applied automatically. */
	public static final String AUTO = "lanvanix_skin_auto";
	/** Constellation level stored on auto-skinned scythe swords. */
	public static final String CONS = "lanvanix_cons";
	/** Per-item flag: hide this armor piece. */
	public static final String HIDE = "lanvanix_hide_armor";

	/** Re-writes the stored auto-skin components on every inventory item from the player's saved
	 *  worn picks (markers + model + cons + armor hide flag). */
	public static void apply(ServerPlayer p) {
		// The swap below changes the cached data in place without saving it, so it reaches disk
		// only with a later GachaStore.save.
		GachaStore.PlayerData d = GachaStore.get(p.getUUID());
		if ("sword:cupid_scythe".equals(d.wearSword)) d.wearSword = "sword:cupid_chainsaw"; // scythe->chainsaw swap
		SkinCatalog.Skin wings = SkinCatalog.get(d.wearWings);
		SkinCatalog.Skin sword = SkinCatalog.get(d.wearSword);
		// A null skin maps to the empty string, which update treats as a request to clear the tag.
		String wantWings = wings == null ? "" : wings.value();
		String wantSword = sword == null ? "" : sword.value();
		SkinCatalog.Skin wHead = SkinCatalog.get(d.wearHead);
		SkinCatalog.Skin wLegs = SkinCatalog.get(d.wearLegs);
		String wantHead = wHead == null ? "" : wHead.value(), wantLegs = wLegs == null ? "" : wLegs.value();
		SkinCatalog.Skin wChest = SkinCatalog.get(d.wearChest), wFeet = SkinCatalog.get(d.wearFeet);
		String wantChest = wChest == null ? "" : wChest.value(), wantFeet = wFeet == null ? "" : wFeet.value();
		// Bow: only an owned bow cosmetic renders; a stale worn pick that fell out of `owned` applies nothing.
		SkinCatalog.Skin wBow = SkinCatalog.get(d.wearBow);
		String wantBow = (wBow != null && d.owned.contains(wBow.id())) ? wBow.value() : "";
		// op is used only for the sword check; the crossbow, trident, mace and shovel picks are
		// filtered by Gacha.canWear instead.
		boolean op = Gacha.isOp(p);
		// OP-only swords fall back to vanilla for non-OP players.
		if (sword != null && sword.opOnly() && !op) { sword = null; wantSword = ""; }
		// For these swords update is called with modeByModel false, and the model is set back to
		// the prototype's instead of a ziellskills model.
		boolean cupidSword = sword != null && (sword.opOnly() || "twin".equals(sword.family())); // these keep the prototype model
		// Crossbow/trident/mace/shovel: a pick the player may not wear applies vanilla.
		SkinCatalog.Skin wXbow = SkinCatalog.get(d.worn(SkinCatalog.Slot.CROSSBOW)),
				wTri = SkinCatalog.get(d.worn(SkinCatalog.Slot.TRIDENT)),
				wMace = SkinCatalog.get(d.worn(SkinCatalog.Slot.MACE)),
				wShov = SkinCatalog.get(d.worn(SkinCatalog.Slot.SHOVEL));
		// Unlike the armor slots, these four apply only when Gacha.canWear accepts the pick;
		// otherwise the wanted value is empty and any auto tag is cleared.
		String wantXbow = (wXbow != null && Gacha.canWear(p, d, wXbow)) ? wXbow.value() : "";
		String wantTri = (wTri != null && Gacha.canWear(p, d, wTri)) ? wTri.value() : "";
		String wantMace = (wMace != null && Gacha.canWear(p, d, wMace)) ? wMace.value() : "";
		String wantShov = (wShov != null && Gacha.canWear(p, d, wShov)) ? wShov.value() : "";
		Inventory inv = p.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack s = inv.getItem(i);
			if (s.isEmpty()) continue;
			// The first matching branch wins, so an item that is in several of these tags gets
			// only the earliest cosmetic.
			if (s.is(Items.ELYTRA)) update(s, "lanvanix_wings", wantWings, false);
			else if (s.is(ItemTags.SWORDS)) {
				// modeByModel is true only for non-cupid swords, so update also points their
				// ITEM_MODEL at ziellskills:<value>, or back to the prototype when cleared.
				update(s, "lanvanix_skin", wantSword, !cupidSword);
				if (cupidSword && isAuto(s)) {
					// Reset the item model to the prototype's.
					Identifier proto = s.getPrototype().get(DataComponents.ITEM_MODEL);
					// Compared first so an unchanged stack is not rewritten.
					if (!Objects.equals(s.get(DataComponents.ITEM_MODEL), proto)) s.set(DataComponents.ITEM_MODEL, proto);
				}
				// Runs after update so cons sees the skin tag just written; the level is 0 when no
				// allowed sword pick exists.
				cons(s, sword == null ? 0 : Constellation.level(d, sword.id()));
			}
			// Armor cosmetics.
			else if (s.is(ItemTags.HEAD_ARMOR)) update(s, "lanvanix_ears", wantHead, false);
			else if (s.is(ItemTags.LEG_ARMOR)) update(s, "lanvanix_tails", wantLegs, false);
			else if (s.is(ItemTags.CHEST_ARMOR)) update(s, "lanvanix_foxfire", wantChest, false);
			else if (s.is(ItemTags.FOOT_ARMOR)) update(s, "lanvanix_pet", wantFeet, false);
			else if (s.is(Items.BOW)) update(s, "lanvanix_skin", wantBow, false);
			else if (s.is(Items.CROSSBOW)) update(s, "lanvanix_skin", wantXbow, false);
			else if (s.is(Items.TRIDENT)) update(s, "lanvanix_skin", wantTri, false);
			else if (s.is(Items.MACE)) update(s, "lanvanix_skin", wantMace, false);
			else if (s.is(ItemTags.SHOVELS)) update(s, "lanvanix_skin", wantShov, false);
			// Per-item armor visibility: apply the saved hide bit to every armor piece of that slot.
			int bit = s.is(ItemTags.HEAD_ARMOR) ? 1 : s.is(ItemTags.CHEST_ARMOR) ? 2
					: s.is(ItemTags.LEG_ARMOR) ? 4 : s.is(ItemTags.FOOT_ARMOR) ? 8 : 0;
			if (bit != 0) hide(s, (d.hideArmor & bit) != 0);
		}
	}

	/** Sets, updates, or clears an AUTO item's cosmetic tag (+the flag, +the model when
	 *  modeByModel); never touches an item carrying the tag without the flag. */
	private static void update(ItemStack s, String key, String want, boolean modeByModel) {
		// copyTag gives a working copy; the stack only changes when set or remove is called below.
		CompoundTag tag = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		String cur = tag.getStringOr(key, "");
		boolean auto = tag.getBooleanOr(AUTO, false);
		if (!cur.isEmpty() && !auto) return; // foreign item carrying our tag: not ours to rewrite
		// An equal value means the skin is already applied, so nothing is written; the item model
		// is not re-checked in that case.
		if (cur.equals(want)) return;
		if (want.isEmpty()) {
			tag.remove(key);
			tag.remove(AUTO);
			// Removing the component once no keys remain leaves no empty CustomData on the stack.
			if (tag.isEmpty()) s.remove(DataComponents.CUSTOM_DATA);
			else s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
			if (modeByModel) s.set(DataComponents.ITEM_MODEL, s.getPrototype().get(DataComponents.ITEM_MODEL));
		} else {
			tag.putString(key, want);
			tag.putBoolean(AUTO, true);
			s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
			// Example: a wanted value v gives the item model ziellskills:v.
			if (modeByModel) s.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("ziellskills", want));
		}
	}

	/** Writes/clears the Constellation level tag; only set on auto items with a scythe skin. */
	private static void cons(ItemStack s, int level) {
		CompoundTag tag = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		boolean auto = tag.getBooleanOr(AUTO, false);
		// Example: an AUTO sword whose lanvanix_skin starts with scythe_ stores the given level, say
		// 3; once the skin is cleared and AUTO removed, the wanted value is 0 and the tag is
		// removed.
		int want = (auto && tag.getStringOr("lanvanix_skin", "").startsWith("scythe_")) ? level : 0;
		int cur = tag.getIntOr(CONS, 0);
		if (cur == want) return;
		if (want == 0) tag.remove(CONS);
		else tag.putInt(CONS, want);
		if (tag.isEmpty()) s.remove(DataComponents.CUSTOM_DATA);
		else s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
	}

	/** Writes/clears HIDE on one armor item in place. */
	private static void hide(ItemStack s, boolean want) {
		// Unlike update, hide ignores AUTO, so it also writes the flag on armor that carries
		// another skin tag.
		CompoundTag tag = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		boolean cur = tag.getBooleanOr(HIDE, false);
		if (cur == want) return;
		if (want) tag.putBoolean(HIDE, true);
		else tag.remove(HIDE);
		if (tag.isEmpty()) s.remove(DataComponents.CUSTOM_DATA);
		else s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
	}

	/** True if the item's skin was applied automatically (carries the AUTO flag). */
	public static boolean isAuto(ItemStack s) {
		CustomData data = s.get(DataComponents.CUSTOM_DATA);
		// A stack without a CustomData component returns null from get, so it reads as not auto.
		return data != null && data.copyTag().getBooleanOr(AUTO, false);
	}
}
