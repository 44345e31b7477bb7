// Stand-in for the Paper server API (not the real server): one profile property.
package com.destroystokyo.paper.profile;

public class ProfileProperty {
    private final String name, value, signature;

    public ProfileProperty(String name, String value, String signature) { this.name = name; this.value = value; this.signature = signature; }

    public String getName() { return name; }
    public String getValue() { return value; }
    public String getSignature() { return signature; }
}
