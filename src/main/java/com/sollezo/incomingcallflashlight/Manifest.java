/*
 * Holds the C2D_MESSAGE permission name as a string constant for code references.
 */
package com.sollezo.incomingcallflashlight;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.sollezo.incomingcallflashlight.permission.C2D_MESSAGE";
    }

}
