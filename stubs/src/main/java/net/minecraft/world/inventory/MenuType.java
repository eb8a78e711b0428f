// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// The kind of screen a menu shows; only its id is kept.
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>("generic_9x1");
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>("generic_9x2");
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>("generic_9x3");
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>("generic_9x4");
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>("generic_9x5");
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>("generic_9x6");
    public static final MenuType<AnvilMenu> ANVIL = new MenuType<>("anvil");
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>("crafting");
    public static final MenuType<EnchantmentMenu> ENCHANTMENT = new MenuType<>("enchantment");
    public static final MenuType<SmithingMenu> SMITHING = new MenuType<>("smithing");

    private final String id;

    private MenuType(String id) { this.id = "minecraft:" + id; }

    @Override public String toString() { return id; }
}
