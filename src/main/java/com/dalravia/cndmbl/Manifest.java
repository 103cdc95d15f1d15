/*
 * Holds the name of the app's cloud-to-device messaging permission as a string constant.
 */
package com.dalravia.cndmbl;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dalravia.cndmbl.permission.C2D_MESSAGE";
    }
}
