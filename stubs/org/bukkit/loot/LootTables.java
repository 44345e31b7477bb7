// Stand-in for the Paper server API (not the real server): the vanilla loot tables (treasure ones roll richer items).
package org.bukkit.loot;

public enum LootTables {
    ABANDONED_MINESHAFT, ANCIENT_CITY(true), BASTION_OTHER, BASTION_TREASURE(true), BURIED_TREASURE, DESERT_PYRAMID,
    END_CITY_TREASURE(true), IGLOO_CHEST, JUNGLE_TEMPLE, NETHER_BRIDGE, PILLAGER_OUTPOST, RUINED_PORTAL,
    SHIPWRECK_SUPPLY, SHIPWRECK_TREASURE, SIMPLE_DUNGEON, SPAWN_BONUS_CHEST, STRONGHOLD_CORRIDOR, STRONGHOLD_LIBRARY,
    VILLAGE_TOOLSMITH, VILLAGE_WEAPONSMITH, WOODLAND_MANSION(true);

    private final boolean rich;

    LootTables() { this(false); }

    LootTables(boolean rich) { this.rich = rich; }

    public LootTable getLootTable() {
        return standin.Proxies.make(LootTable.class, new standin.Inventarios.Botin(rich));
    }
}
