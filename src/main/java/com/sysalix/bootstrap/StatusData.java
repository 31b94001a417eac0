package com.sysalix.bootstrap;

import java.util.ArrayList;

/**
 * The parsed integrity metadata: its algorithm code, the expected certificate digests and the
 * entry records, held as given without copying them.
 */
public final class StatusData {
    public final int algorithm;
    public final ArrayList<byte[]> certificates;
    public final ArrayList<NamedBlob> files;

    public StatusData(int algorithm, ArrayList<byte[]> certificates, ArrayList<NamedBlob> files) {
        this.algorithm = algorithm;
        this.certificates = certificates;
        this.files = files;
    }
}
