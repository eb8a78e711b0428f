/*
 * Places blocks in the shared overworld through Stage, which writes relative to an origin BlockPos
 * and puts back on clear() what its writes replaced. The first test overlaps two fills and one air
 * write, then checks that clear() restores each spot's state from before the first write, chest
 * items included. It also checks that a second clear() leaves later changes alone. The second test
 * checks that walls3 builds three sides and walls builds four, both leaving the inside untouched.
 * Each test works in its own far-off area.
 */
package com.lanvanix.skills.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.lanvanix.skills.Host;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Stage: what it overwrites comes back on clear, and walls3 leaves the board side open. */
class StageTest {
    private static Block at(ServerLevel lvl, int x, int y, int z) { return lvl.getBlockState(new BlockPos(x, y, z)).getBlock(); }

    @Test
    void clearRestoresOriginalsAfterOverlappingFills() {
        ServerLevel lvl = Host.get().server.overworld();
        lvl.setBlock(new BlockPos(5101, 61, 5101), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
        BlockPos chest = new BlockPos(5100, 62, 5100);
        lvl.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
        ((Container) lvl.getBlockEntity(chest)).setItem(0, new ItemStack(Items.DIAMOND, 5));
        // The chest at offset (0,3,0) lies inside the first fill, so clear has to bring back its
        // block entity as well.
        Stage s = new Stage(lvl, new BlockPos(5100, 59, 5100));
        s.fill(0, 0, 0, 3, 3, 3, Blocks.STONE);     // y 59..62: dirt, grass, log at (1,2,1), air
        // Glass replaces stone over 1..3 on each axis; clear must still restore what stood there
        // before the stone.
        s.fill(3, 3, 3, 1, 1, 1, Blocks.GLASS);     // overlaps, reversed corners
        // Offset (2,1,2) is world (5102,60,5102), a grass spot filled with glass and then emptied.
        s.air(2, 1, 2);
        assertSame(Blocks.GLASS, at(lvl, 5101, 61, 5101));
        assertSame(Blocks.AIR, at(lvl, 5102, 60, 5102));
        // Reads untouched terrain at a far corner as the reference for what the filled layers
        // held.
        Block dirt = at(lvl, 5110, 59, 5110), grass = at(lvl, 5110, 60, 5110);
        s.clear();
        assertSame(Blocks.OAK_LOG, at(lvl, 5101, 61, 5101));
        assertSame(grass, at(lvl, 5102, 60, 5102));
        assertSame(dirt, at(lvl, 5103, 59, 5103));
        assertSame(Blocks.AIR, at(lvl, 5103, 62, 5103));
        assertEquals("5 minecraft:diamond", ((Container) lvl.getBlockEntity(chest)).getItem(0).toString());   // with its items
        lvl.setBlock(new BlockPos(5100, 59, 5100), Blocks.DIORITE.defaultBlockState(), Block.UPDATE_ALL);
        s.clear();                                   // clear forgot what it restored: a later change stays
        assertSame(Blocks.DIORITE, at(lvl, 5100, 59, 5100));
    }

    @Test
    void walls3LeavesPlusZOpenAndWallsClosesIt() {
        ServerLevel lvl = Host.get().server.overworld();
        Stage s = new Stage(lvl, new BlockPos(5200, 70, 5200));
        // Box from offset (0,0,0) to (4,2,4); the probes at y 71 sit on the middle layer of each
        // side.
        s.walls3(0, 0, 0, 4, 2, 4, Blocks.STONE);
        assertSame(Blocks.STONE, at(lvl, 5200, 71, 5202));   // -x side
        assertSame(Blocks.STONE, at(lvl, 5204, 71, 5202));   // +x side
        assertSame(Blocks.STONE, at(lvl, 5202, 71, 5200));   // -z side
        assertSame(Blocks.AIR, at(lvl, 5202, 71, 5204));     // +z side open
        assertSame(Blocks.AIR, at(lvl, 5202, 71, 5202));     // inside untouched
        s.walls(0, 0, 0, 4, 2, 4, Blocks.STONE);
        assertSame(Blocks.STONE, at(lvl, 5202, 71, 5204));
        assertSame(Blocks.AIR, at(lvl, 5202, 71, 5202));
        s.clear();
        // Both wall calls are undone, so the sides are air again.
        assertSame(Blocks.AIR, at(lvl, 5200, 71, 5202));
        assertSame(Blocks.AIR, at(lvl, 5202, 71, 5204));
    }
}
