/*
 * The Party Games mini-world: every coordinate is relative to the origin o in level lvl. The first
 * write to a position records the block that stood there, and clear() puts all of them back, so
 * old blocks return after every game.
 */
package com.lanvanix.skills.party;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A block area at a fixed origin that remembers and restores what it overwrote. */
final class Stage {
    final ServerLevel lvl;
    final BlockPos o;
    private final Map<BlockPos, BlockState> old = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> oldEnts = new LinkedHashMap<>();

    Stage(ServerLevel lvl, BlockPos o) { this.lvl = lvl; this.o = o; }

    BlockPos abs(int x, int y, int z) { return o.offset(x, y, z); }

    BlockState get(int x, int y, int z) { return lvl.getBlockState(abs(x, y, z)); }

    void set(int x, int y, int z, Block b) { set(x, y, z, b.defaultBlockState()); }

    void set(int x, int y, int z, BlockState s) {
        BlockPos p = abs(x, y, z);
        if (!old.containsKey(p)) {
            old.put(p, lvl.getBlockState(p));
            BlockEntity be = lvl.getBlockEntity(p);
            if (be != null) {
                oldEnts.put(p, be);
                lvl.removeBlockEntity(p);
            }
        }
        lvl.setBlock(p, s, Block.UPDATE_ALL);
    }

    void air(int x, int y, int z) { set(x, y, z, Blocks.AIR); }

    void fill(int x0, int y0, int z0, int x1, int y1, int z1, Block b) { fill(x0, y0, z0, x1, y1, z1, b.defaultBlockState()); }

    void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) set(x, y, z, s);
    }

    /** The four vertical sides of the box. */
    void walls(int x0, int y0, int z0, int x1, int y1, int z1, Block b) {
        walls3(x0, y0, z0, x1, y1, z1, b);
        fill(x0, y0, z1, x1, y1, z1, b);
    }

    /** Three sides: both x sides and the -z side; the +z side, where the game's board stands, stays open. */
    void walls3(int x0, int y0, int z0, int x1, int y1, int z1, Block b) {
        fill(x0, y0, z0, x0, y1, z1, b);
        fill(x1, y0, z0, x1, y1, z1, b);
        fill(x0, y0, z0, x1, y1, z0, b);
    }

    /** Puts back every block this stage changed, then forgets them. */
    void clear() {
        for (Map.Entry<BlockPos, BlockState> e : old.entrySet()) {
            lvl.setBlock(e.getKey(), e.getValue(), Block.UPDATE_ALL);
            BlockEntity be = oldEnts.get(e.getKey());
            if (be != null) lvl.setBlockEntity(be);
        }
        old.clear();
        oldEnts.clear();
    }
}
