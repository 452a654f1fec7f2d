/*
 * Exposes one custom permission name as a nested compile-time string constant.
 */
package com.welberex.WeirdParkBrokenTune.Full;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.welberex.WeirdParkBrokenTune.Full.permission.C2D_MESSAGE";
    }
}
