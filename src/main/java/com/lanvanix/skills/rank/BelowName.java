/*
 * Puts a per-player line under name tags using one shared dummy objective, which is created on
 * first use and bound to the below-name display slot. Each call writes the player's score and then
 * overrides how that score renders, so viewers see the given text instead of the number.
 */
package com.lanvanix.skills.rank;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.FixedFormat;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreAccess;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * Shows a line below the player's name through a dummy scoreboard objective
 * whose score is rendered with a fixed text instead of the number.
 */
final class BelowName {
    private static final String OBJECTIVE = "zs_best";

    private BelowName() {
    }

    static void set(ServerScoreboard board, ServerPlayer player, int value, Component text) {
        Objective obj = board.getObjective(OBJECTIVE);
        if (obj == null) {
            // Created only when missing, so every player shares the same objective; its display
            // title is empty and it has no default number format.
            obj = board.addObjective(
                    OBJECTIVE,
                    ObjectiveCriteria.DUMMY,
                    Component.empty(),
                    ObjectiveCriteria.RenderType.INTEGER,
                    true,
                    null
            );
        }
        // Make sure the objective is the one shown below the name
        if (board.getDisplayObjective(DisplaySlot.BELOW_NAME) != obj) {
            board.setDisplayObjective(DisplaySlot.BELOW_NAME, obj);
        }
        ScoreAccess score = board.getOrCreatePlayerScore(player, obj);
        score.set(value);
        score.numberFormatOverride(new FixedFormat(text));
    }
}
