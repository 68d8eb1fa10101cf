/*
 * Names the app-specific C2D_MESSAGE permission that GCM push delivery relies on.
 */
package com.nordemex.myhorse;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.nordemex.myhorse.permission.C2D_MESSAGE";
    }
}
