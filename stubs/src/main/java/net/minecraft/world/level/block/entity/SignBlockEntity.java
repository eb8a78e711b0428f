// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A sign's front and back text.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public SignText getFrontText() { return frontText; }
    public SignText getBackText() { return backText; }
    public SignText getText(boolean front) { return front ? frontText : backText; }

    /** Replaces one side's text; true when it changed. */
    public boolean setText(SignText text, boolean front) {
        if (text == getText(front)) return false;
        if (front) frontText = text; else backText = text;
        setChanged();
        return true;
    }
}
