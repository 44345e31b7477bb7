// Stand-in for the Paper server API (not the real server): block tags, matched by material name.
package org.bukkit;

public interface Tag<T> {
    boolean isTagged(T item);

    /**
     * Membership is judged by material names here; Paper reads the server's loaded tag data.
     */
    Tag<Material> LEAVES = m -> m.name().endsWith("_LEAVES"), ALL_SIGNS = m -> m.name().endsWith("_SIGN"),
        BEDS = m -> m.name().endsWith("_BED"), SHULKER_BOXES = m -> m.name().endsWith("SHULKER_BOX"),
        SAPLINGS = m -> m.name().endsWith("_SAPLING") || m.name().matches("MANGROVE_PROPAGULE|(FLOWERING_)?AZALEA"),
        SMALL_FLOWERS = m -> m.name().matches(".*_TULIP|DANDELION|POPPY|BLUE_ORCHID|ALLIUM|AZURE_BLUET|OXEYE_DAISY|CORNFLOWER|LILY_OF_THE_VALLEY|WITHER_ROSE|TORCHFLOWER"),
        REPLACEABLE = m -> m.isAir() || m.name().matches("WATER|LAVA|(SOUL_)?FIRE|(SHORT|TALL)_GRASS|(LARGE_)?FERN|DEAD_BUSH|(TALL_)?SEAGRASS|SNOW|VINE|GLOW_LICHEN|LIGHT|STRUCTURE_VOID|(CRIMSON|WARPED|HANGING)_ROOTS|NETHER_SPROUTS");
}
