// Stand-in for the Paper server API (not the real server): a profile reference (as for mannequins and heads).
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface ResolvableProfile {
    static ResolvableProfile resolvableProfile(PlayerProfile profile) {
        ResolvableProfile r = standin.Proxies.make(ResolvableProfile.class, new Object());
        standin.Proxies.props(r).put("Profile", profile);
        return r;
    }
}
