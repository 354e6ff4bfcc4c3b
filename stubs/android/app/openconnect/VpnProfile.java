/*
 * Stand-in for OpenConnect's app.openconnect.VpnProfile (the OpenConnect Android library is not
 * available here): a profile only has its UUID and the host name it was created with.
 */
package app.openconnect;

import java.util.UUID;

public class VpnProfile {

    private final UUID uuid = UUID.randomUUID();
    public final String hostname;

    public VpnProfile(String hostname) {
        this.hostname = hostname;
    }

    public UUID getUUID() {
        return uuid;
    }
}
