// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// One option value in the game settings.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) { this.value = initial; }

    public T get() { return value; }

    public void set(T value) { this.value = value; }
}
