package com.sysalix.bootstrap;

import java.util.Comparator;

/**
 * Unsigned lexicographic order; a prefix comes before the longer array.
 */
public final class ByteArrayComparator implements Comparator<byte[]> {
    @Override
    public int compare(byte[] left, byte[] right) {
        int common = Math.min(left.length, right.length);
        for (int i = 0; i < common; i++) {
            int difference = Byte.toUnsignedInt(left[i]) - Byte.toUnsignedInt(right[i]);
            if (difference != 0) {
                return difference;
            }
        }
        return left.length - right.length;
    }
}
