// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The common base of players and mannequins: a humanoid with a main arm and a skin.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Avatar extends LivingEntity {
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    protected Avatar(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public HumanoidArm getMainArm() { return mainArm; }

    public void setMainArm(HumanoidArm arm) { this.mainArm = arm; }

    /** Each tick the pose follows the state: dying, fall flying, crouching (sneaking) or standing. */
    @Override
    public void tick() {
        super.tick();
        updatePose();
    }

    protected void updatePose() {
        Pose p = getPose();
        if (p == Pose.SLEEPING || p == Pose.SPIN_ATTACK) return;
        setPose(isDeadOrDying() ? Pose.DYING : isFallFlying() ? Pose.FALL_FLYING : isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING);
    }

    /** The scoreboard team the avatar is on (by its scoreboard name), or null. */
    public PlayerTeam getTeam() {
        Level level = level();
        return level == null || level.getServer() == null ? null : level.getServer().getScoreboard().getPlayersTeam(getScoreboardName());
    }
}
