// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// Tells a client which entities ride an entity (ids taken when the packet is made).
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetPassengersPacket implements Packet<Object> {
    private final int vehicle;
    private final int[] passengers;

    public ClientboundSetPassengersPacket(Entity vehicle) {
        this.vehicle = vehicle.getId();
        List<Entity> riders = vehicle.getPassengers();
        this.passengers = riders.stream().mapToInt(Entity::getId).toArray();
    }

    public int getVehicle() { return vehicle; }

    public int[] getPassengers() { return passengers.clone(); }
}
