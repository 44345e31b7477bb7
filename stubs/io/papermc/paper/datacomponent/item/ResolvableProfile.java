// Stand-in for the Paper server API (not the real server): only what FoxyTikTok calls.
package io.papermc.paper.datacomponent.item;

public interface ResolvableProfile {
}
