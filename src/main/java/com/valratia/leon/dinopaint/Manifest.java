/*
 * Holds the C2D_MESSAGE permission name as a constant string.
 */
package com.valratia.leon.dinopaint;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.valratia.leon.dinopaint.permission.C2D_MESSAGE";
    }
}
