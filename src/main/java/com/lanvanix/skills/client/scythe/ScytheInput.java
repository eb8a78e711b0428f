/*
 * The scythe twin of CupidInput: turns the attack key into `scy:*` messages sent through
 * `ClientGacha.send` on every client tick, but only while the main hand holds a scythe-skinned
 * sword. Holding attack in the air for `START_AFTER` ticks sends `scy:charge`, letting go sends
 * `scy:release`, and aiming at a block or switching to another item sends `scy:cancel`.
 * `charging` records that a charge went out, so release and cancel only follow a charge. Going
 * offline or losing the player resets the charge without sending anything.
 */
package com.lanvanix.skills.client.scythe;

import com.lanvanix.skills.client.gacha.ClientGacha;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.phys.HitResult;

/** Sends {@code scy:*} signals for Duskfall's hold-to-charge heavy strike. */
public final class ScytheInput {
    private ScytheInput() {}

    private static final int START_AFTER = 6;   // ticks before "mining" becomes a charge

    private static int held;
    private static boolean charging;
    /** The scythe skin the charge started with; a different one counts as switching item. */
    private static String skin;

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(ScytheInput::tick);
    }

    private static void tick(Minecraft mc) {
        if (mc.player == null || !ClientGacha.online()) {
            held = 0;
            charging = false;
            return;
        }
        // The server only charges a sword with a scythe skin, so the client asks for the same.
        String now = mc.player.getMainHandItem().is(ItemTags.SWORDS) ? ScytheAnimator.scytheOf(mc.player) : null;
        HitResult hr = mc.hitResult;
        boolean onBlock = hr != null && hr.getType() == HitResult.Type.BLOCK;
        // Aiming at a block makes the left button mine; another item ends the charge too.
        if (now == null || onBlock || mc.player.isSpectator() || (charging && !now.equals(skin))) {
            if (charging) ClientGacha.send("scy:cancel");
            charging = false;
            held = 0;
            return;
        }
        boolean down = mc.options.keyAttack.isDown() && mc.gui.screen() == null;
        if (down) {
            held++;
            // `==` so the charge goes out once per hold.
            if (!charging && held == START_AFTER) {
                charging = true;
                skin = now;
                ClientGacha.send("scy:charge");
            }
        } else {
            if (charging) ClientGacha.send("scy:release");
            charging = false;
            held = 0;
        }
    }
}
