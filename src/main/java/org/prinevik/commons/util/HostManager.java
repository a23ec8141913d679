package org.prinevik.commons.util;

/**
 * Virtual hosting: the profile of the host served on this thread.
 */
public class HostManager {

    private static final ThreadLocal<String> currentProfile = new ThreadLocal<>();

    /**
     * True when the system property wflow.virtualhost is "true".
     */
    public static boolean isVirtualHostEnabled() {
        return Boolean.getBoolean("wflow.virtualhost");
    }

    public static void setCurrentProfile(String profile) {
        currentProfile.set(profile);
    }

    public static String getCurrentProfile() {
        return currentProfile.get();
    }

    public static void resetProfile() {
        currentProfile.remove();
    }
}
