package com.callevik.vkmessenger.ui;

/**
 * Wrapper class for the manifest constants
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.callevik.vkmessenger.ui.permission.C2D_MESSAGE";
    }
}
