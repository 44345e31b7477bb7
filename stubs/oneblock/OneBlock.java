// Stand-in for the Paper server API (not the real server): plain stand-in of the Oneblock plug-in's level lookup.
package oneblock;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OneBlock {
    /** Level per player; set by "ob setlevel". */
    public static final Map<UUID, Integer> LEVELS = new ConcurrentHashMap<>();

    public static int getLevel(UUID id) { return LEVELS.getOrDefault(id, 0); }
}
