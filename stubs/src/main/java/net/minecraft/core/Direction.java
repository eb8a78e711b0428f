// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The six block faces with their unit steps, axes and yaw.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, Axis.Y), UP(0, 1, 0, Axis.Y),
    NORTH(0, 0, -1, Axis.Z), SOUTH(0, 0, 1, Axis.Z),
    WEST(-1, 0, 0, Axis.X), EAST(1, 0, 0, Axis.X);

    private final int stepX, stepY, stepZ;
    private final Axis axis;

    Direction(int x, int y, int z, Axis axis) {
        stepX = x; stepY = y; stepZ = z;
        this.axis = axis;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public Axis getAxis() { return axis; }
    public String getName() { return getSerializedName(); }
    @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }

    public Direction getOpposite() {
        switch (this) {
            case DOWN: return UP;
            case UP: return DOWN;
            case NORTH: return SOUTH;
            case SOUTH: return NORTH;
            case WEST: return EAST;
            default: return WEST;
        }
    }

    /** Turned 90 degrees clockwise seen from above (north -> east); vertical ones stay. */
    public Direction getClockWise() {
        switch (this) {
            case NORTH: return EAST;
            case EAST: return SOUTH;
            case SOUTH: return WEST;
            case WEST: return NORTH;
            // UP and DOWN come back unchanged here; the game throws IllegalStateException for a
            // vertical direction.
            default: return this;
        }
    }

    /**
     * For UP or DOWN this yields the opposite vertical face, because getClockWise returns it
     * unchanged and getOpposite then flips it; the game throws instead.
     */
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    /** Yaw in degrees of a horizontal direction: south 0, west 90, north 180, east 270. */
    public float toYRot() {
        switch (this) {
            case SOUTH: return 0f;
            case WEST: return 90f;
            case NORTH: return 180f;
            case EAST: return 270f;
            // UP and DOWN give 0 here; the game gives 270 for them.
            default: return 0f;
        }
    }

    /** The horizontal direction a yaw (degrees) looks towards. */
    public static Direction fromYRot(double yRot) {
        int i = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return i == 0 ? SOUTH : i == 1 ? WEST : i == 2 ? NORTH : EAST;
    }

    @Override public String toString() { return getSerializedName(); }

    public enum Axis implements StringRepresentable {
        X, Y, Z;

        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
        @Override public String toString() { return getSerializedName(); }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces) { this.faces = faces; }

        public Direction getRandomDirection(RandomSource random) { return faces.get(random.nextInt(faces.size())); }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
