package com.zalvenia.swordmaster;

/**
 * Wrapper class for AndroidManifest.xml
 *
 */
public final class Manifest {

    /**
     * Lower-case nested name follows the platform's Manifest.permission convention.
     */
    public static final class permission {
        /**
         * Permission name for receiving cloud messages addressed to this application.
         */
        public static final String C2D_MESSAGE = "com.zalvenia.swordmaster.permission.C2D_MESSAGE";
    }
}
