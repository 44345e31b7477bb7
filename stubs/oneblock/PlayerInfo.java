// Stand-in for the Paper server API (not the real server): plain stand-in of the Oneblock plug-in's island ids.
package oneblock;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerInfo {
    /** Island id per player, given by "ob j". */
    public static final Map<UUID, Integer> IDS = new ConcurrentHashMap<>();

    /** The player's island id, or -1 when they have none. */
    public static int getId(UUID id) { return IDS.getOrDefault(id, -1); }
}
