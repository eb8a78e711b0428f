/*
 * Turns the attack and use keys into `cup:*` messages sent through `ClientGacha.send` on every
 * client tick, but only while the main hand holds a skin whose kind is melee. `init` must run once
 * to register `tick`. `held` counts the ticks the attack key stays down. `charging` records that
 * `cup:charge` went out, so `cup:release` and `cup:cancel` are only sent after a charge. Going
 * offline or losing the player resets the charge without sending anything.
 */
package com.lanvanix.skills.client.cupid;

import com.lanvanix.skills.client.gacha.ClientGacha;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

/** Sends {@code cup:*} signals for the charge, the release and the ult. */
public final class CupidInput {
    private CupidInput() {}

    private static final int START_AFTER = 6;   // ticks before "mining" becomes a charge
    /**
     * Ticks between ults; `ultReady` counts down from this once per client tick, about four
     * seconds at 20 ticks per second.
     */
    private static final int ULT_CD = 80;

    private static int held;
    private static int ultReady;
    /**
     * `useWas` holds last tick's use-key state, so the ult fires only on the press, not while the
     * key is held.
     */
    private static boolean charging, useWas;

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(CupidInput::tick);
    }

    private static void tick(Minecraft mc) {
        if (ultReady > 0) ultReady--;
        if (mc.player == null || !ClientGacha.online()) {
            held = 0;
            charging = false;
            return;
        }
        ItemStack s = mc.player.getMainHandItem();
        CupidWorld.Kind kind = CupidWorld.kindOf(s);
        boolean scythe = kind != null && kind.melee();
        boolean menu = mc.gui.screen() != null;

        // The ult is the right button; the left button charges.
        boolean use = mc.options.keyUse.isDown() && !menu;
        // A running charge is cancelled before the ult message, so a charge is never left open
        // behind an ult.
        if (scythe && use && !useWas && ultReady == 0 && !mc.player.isSpectator()) {
            ultReady = ULT_CD;
            if (charging) {
                ClientGacha.send("cup:cancel");
                charging = false;
                held = 0;
            }
            ClientGacha.send("cup:ult");
        }
        useWas = use;

        HitResult hr = mc.hitResult;
        boolean onBlock = hr != null && hr.getType() == HitResult.Type.BLOCK;
        boolean down = mc.options.keyAttack.isDown() && !menu;
        // Aiming at a block makes the left button mine, so any charge is cancelled and the counter
        // cleared.
        if (!scythe || onBlock || mc.player.isSpectator()) {
            if (charging) ClientGacha.send("cup:cancel");
            charging = false;
            held = 0;
            return;
        }
        if (down) {
            held++;
            // The test is `==`, not `>=`, so `cup:charge` goes out once. Holding for 6 ticks
            // charges on the sixth tick; letting go after 4 sends nothing and resets `held`.
            if (!charging && held == START_AFTER) {
                charging = true;
                ClientGacha.send("cup:charge");
            }
        } else {
            if (charging) ClientGacha.send("cup:release");
            charging = false;
            held = 0;
        }
    }
}
