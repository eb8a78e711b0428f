// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A list of listeners plus an invoker that calls them all; the stand-in fires it where the game would.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
