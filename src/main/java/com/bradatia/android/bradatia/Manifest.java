/*
 * Holds the C2D_MESSAGE permission name as a constant.
 */
package com.bradatia.android.bradatia;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="sim.imei.unlockiphone.permission.C2D_MESSAGE";
    }
}
