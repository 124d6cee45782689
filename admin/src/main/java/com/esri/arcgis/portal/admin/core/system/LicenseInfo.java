/*
 * Holds the per-level user grants read from a verified licence file by LicenseUtil. Each Feature
 * pairs a level with its maximum and current registered users and an expiry time. The checks look
 * up the level's Feature and then compare counts. canAddUser asks whether one more user fits,
 * while hasEnoughLicense asks whether the current count is covered.
 */
package com.esri.arcgis.portal.admin.core.system;

import java.util.List;

/** What a verified licence grants: a number of registered users per user level, each until a date. */
public class LicenseInfo {

    public enum LicenseLevel {
        /**
         * getName gives the display text; LicenseUtil and user documents match on the constant's
         * name, e.g. "LEVEL1".
         */
        LEVEL1("Level 1"), LEVEL2("Level 2");

        private final String name;

        LicenseLevel(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /** The grant for one user level. */
    public static class Feature {
        private final LicenseLevel level;
        private final int maxRegisteredUsers;
        private final int currentRegisteredUsers;
        private final long expires;

        /** {@code expires}: epoch milliseconds, 0 for never. */
        Feature(LicenseLevel level, int maxRegisteredUsers, int currentRegisteredUsers, long expires) {
            this.level = level;
            this.maxRegisteredUsers = maxRegisteredUsers;
            this.currentRegisteredUsers = currentRegisteredUsers;
            this.expires = expires;
        }

        public LicenseLevel getLevel() {
            return level;
        }

        public int getMaxRegisteredUsers() {
            return maxRegisteredUsers;
        }

        public int getCurrentRegisteredUsers() {
            return currentRegisteredUsers;
        }

        public boolean isValid() {
            // Checked against the clock on every call, so a grant can turn invalid while this
            // object is held.
            return expires == 0 || expires > System.currentTimeMillis();
        }
    }

    private final List<Feature> features;

    LicenseInfo(List<Feature> features) {
        this.features = features;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    /**
     * Returns the first Feature with that level, or null when the licence has no grant for it.
     */
    public Feature getFeatureByLevel(LicenseLevel level) {
        for (Feature feature : features) {
            if (feature.getLevel() == level) {
                return feature;
            }
        }
        return null;
    }

    /** True when the level's grant is valid and has room for one more user. */
    public boolean canAddUser(LicenseLevel level) {
        Feature feature = getFeatureByLevel(level);
        // Strictly less: with a maximum of 5 and 5 users registered, no more may be added.
        return feature != null && feature.isValid()
                && feature.getCurrentRegisteredUsers() < feature.getMaxRegisteredUsers();
    }

    /** True when the level's grant is valid and covers the users registered now. */
    public boolean hasEnoughLicense(LicenseLevel level) {
        Feature feature = getFeatureByLevel(level);
        // Less or equal: with a maximum of 5, 5 registered users are covered and 6 are not, while
        // canAddUser already refuses at 5.
        return feature != null && feature.isValid()
                && feature.getCurrentRegisteredUsers() <= feature.getMaxRegisteredUsers();
    }
}
