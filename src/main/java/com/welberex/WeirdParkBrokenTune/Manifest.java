/*
 * Holds the fully qualified name of one app permission as a string constant.
 */
package com.welberex.WeirdParkBrokenTune;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welberex.WeirdParkBrokenTune.permission.C2D_MESSAGE";
    }
}
