package com.sysalix.bootstrap;

import java.util.ArrayList;

/**
 * Holds a kind code and two lists as given, without copying them.
 */
public final class StatusData {
    public final int kind;
    public final ArrayList items;
    public final ArrayList extras;

    public StatusData(int kind, ArrayList items, ArrayList extras) {
        this.kind = kind;
        this.items = items;
        this.extras = extras;
    }
}
