package com.sysalix.bootstrap;

/**
 * The integrity check's errors. They are unchecked, so E1204 passes through the checked catches
 * around metadata parsing; each message is its code.
 */
public final class RootDetectionErrors {
    public static SecurityException errorE1201() {
        return new SecurityException("RAP-E1201");
    }

    public static SecurityException errorE1202() {
        return new SecurityException("RAP-E1202");
    }

    public static SecurityException errorE1203() {
        return new SecurityException("RAP-E1203");
    }

    public static SecurityException errorE1204() {
        return new SecurityException("RAP-E1204");
    }

    public static SecurityException errorE1205() {
        return new SecurityException("RAP-E1205");
    }

    public static SecurityException errorE1206() {
        return new SecurityException("RAP-E1206");
    }

    public static SecurityException errorE1207() {
        return new SecurityException("RAP-E1207");
    }

    public static SecurityException errorE1208() {
        return new SecurityException("RAP-E1208");
    }

    public static SecurityException errorE1209() {
        return new SecurityException("RAP-E1209");
    }

    public static SecurityException errorE1210() {
        return new SecurityException("RAP-E1210");
    }

    public static SecurityException errorE1211() {
        return new SecurityException("RAP-E1211");
    }
}
