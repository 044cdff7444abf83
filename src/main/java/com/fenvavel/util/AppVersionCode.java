/*
 * Compares dotted numeric versions part by part and counts a missing part as 0. So "1.2" is older
 * than "1.10", but not older than "1.2.0". A non-numeric part makes parseInt throw.
 */
package com.fenvavel.util;

public class AppVersionCode {
    private final String[] parts;

    public AppVersionCode(String version) {
        parts = version.split("\\.");
    }

    public boolean isOlderThan(AppVersionCode other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int theirs = i < other.parts.length ? Integer.parseInt(other.parts[i]) : 0;
            if (mine != theirs) {
                return mine < theirs;
            }
        }
        return false;
    }
}
