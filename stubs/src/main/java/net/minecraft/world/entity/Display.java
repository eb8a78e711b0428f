// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Display entities (block/item/text): they never move; the transformation scale, interpolation,
// billboard and glow colour are kept as data and written back on save.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Display extends Entity {
    private float scaleX = 1f, scaleY = 1f, scaleZ = 1f;
    private int interpolationDuration, glowColorOverride = -1;
    private String billboard = "fixed";
    private float viewRange = 1f;

    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }

    @Override protected boolean canMove() { return false; }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // Only the scale is written under transformation, and only four display settings are
        // saved: interpolation, billboard, view range and glow colour. The game also saves
        // translation, both rotations, brightness, shadow, width and height.
        ValueOutput.TypedOutputList<Float> scale = out.child("transformation").list("scale", Codec.FLOAT);
        scale.add(scaleX); scale.add(scaleY); scale.add(scaleZ);
        out.putInt("interpolation_duration", interpolationDuration);
        out.putString("billboard", billboard);
        out.putFloat("view_range", viewRange);
        if (glowColorOverride != -1) out.putInt("glow_color_override", glowColorOverride);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        in.child("transformation").ifPresent(t -> {
            List<Float> s = new ArrayList<>();
            t.listOrEmpty("scale", Codec.FLOAT).forEach(s::add);
            if (s.size() == 3) { scaleX = s.get(0); scaleY = s.get(1); scaleZ = s.get(2); }
        });
        interpolationDuration = in.getIntOr("interpolation_duration", interpolationDuration);
        billboard = in.getStringOr("billboard", billboard);
        viewRange = in.getFloatOr("view_range", viewRange);
        glowColorOverride = in.getIntOr("glow_color_override", glowColorOverride);
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

        public BlockState getBlockState() { return blockState; }

        @Override
        protected void addAdditionalSaveData(ValueOutput out) {
            super.addAdditionalSaveData(out);
            out.store("block_state", BlockState.CODEC, blockState);
        }

        @Override
        protected void readAdditionalSaveData(ValueInput in) {
            super.readAdditionalSaveData(in);
            in.read("block_state", BlockState.CODEC).ifPresent(s -> blockState = s);
        }
    }

    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }

        public ItemStack getItemStack() { return item; }

        @Override
        protected void addAdditionalSaveData(ValueOutput out) {
            super.addAdditionalSaveData(out);
            if (!item.isEmpty()) out.store("item", ItemStack.CODEC, item);
        }

        @Override
        protected void readAdditionalSaveData(ValueInput in) {
            super.readAdditionalSaveData(in);
            in.read("item", ItemStack.CODEC).ifPresent(s -> item = s);
        }
    }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();

        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }

        public Component getText() { return text; }

        @Override
        protected void addAdditionalSaveData(ValueOutput out) {
            super.addAdditionalSaveData(out);
            // Only the text is saved; the game's text display also writes line width, background,
            // text opacity, shadow, see-through and alignment.
            out.store("text", ComponentSerialization.CODEC, text);
        }

        @Override
        protected void readAdditionalSaveData(ValueInput in) {
            super.readAdditionalSaveData(in);
            in.read("text", ComponentSerialization.CODEC).ifPresent(c -> text = c);
        }
    }
}
