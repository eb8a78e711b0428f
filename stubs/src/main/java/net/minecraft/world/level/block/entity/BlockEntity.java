// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Extra state of a placed block (chest contents, sign text ...), kept by the level per position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;
    protected boolean remove;
    private boolean changed;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    /** Called by the level when the block's state changes but the block (and so this entity) stays. */
    public void setBlockState(BlockState state) { this.blockState = state; }

    /** Marks the entity as modified (the stand-in keeps no save file; the flag is just kept). */
    public void setChanged() { changed = true; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    public void clearRemoved() { remove = false; }

    /** Components not taken into the entity's own fields (its custom name is kept here as well). */
    public DataComponentMap components() { return components; }

    /** The defaults with the patch applied on top; subclasses pick out what they keep as fields. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void applyComponents(DataComponentMap defaults, DataComponentPatch patch) {
        DataComponentMap.Builder b = DataComponentMap.builder().addAll(defaults);
        for (var e : patch.entrySet()) b.set((DataComponentType) e.getKey(), e.getValue().orElse(null));
        components = b.build();
        applyImplicitComponents(components);
        setChanged();
    }

    protected void applyImplicitComponents(DataComponentMap components) {}

    @Override public String toString() { return getClass().getSimpleName() + "{" + blockState + " at " + worldPosition.toShortString() + "}"; }
}
