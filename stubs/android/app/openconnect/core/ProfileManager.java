/*
 * Stand-in for OpenConnect's app.openconnect.core.ProfileManager: keeps the profiles in memory.
 */
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {

    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public static synchronized VpnProfile create(String hostname) {
        VpnProfile profile = new VpnProfile(hostname);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
