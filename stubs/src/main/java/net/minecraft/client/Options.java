// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The game settings the mod reads: vanilla key mappings, fov, particles, camera, selected resource packs.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

public class Options {
    private static final KeyMapping.Category GAMEPLAY = KeyMapping.Category.register(Identifier.withDefaultNamespace("gameplay"));
    private static final KeyMapping.Category INVENTORY = KeyMapping.Category.register(Identifier.withDefaultNamespace("inventory"));

    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_RIGHT, GAMEPLAY);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYBOARD, InputConstants.KEY_E, INVENTORY);
    /** Ids of the selected resource packs, in order. */
    public List<String> resourcePacks = new ArrayList<>();
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { this.cameraType = type; }

    /** Takes the repository's selection into the options (the stand-in has no resources to reload). */
    public void updateResourcePacks(PackRepository repository) {
        List<String> ids = new ArrayList<>();
        for (Pack p : repository.getSelectedPacks()) ids.add(p.getId());
        resourcePacks = ids;
    }
}
