/*
 * Declares this package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.galnera.gen;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galnera.permission.C2D_MESSAGE";
    }
}
