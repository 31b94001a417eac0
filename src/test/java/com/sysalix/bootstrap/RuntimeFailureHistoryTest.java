/*
 * Exercises RuntimeFailureHistory on no_backup/rap/runtime-failures.txt under the app's data dir.
 * read returns the whole file only when it is well formed, and returns an empty string otherwise.
 * acknowledge removes records only when they match the start of the file.
 */
package com.sysalix.bootstrap;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeFailureHistoryTest {
    private final File dataDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);

    /**
     * One record: "RD1:", then 208 copies of one character, then a newline.
     */
    private static String record(char digit) {
        return "RD1:" + String.valueOf(digit).repeat(208) + "\n";
    }

    private void write(String history) throws Exception {
        File file = new File(dataDir, "no_backup/rap/runtime-failures.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), history.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void readsOnlyAWellFormedHistory() throws Exception {
        assertEquals("", RuntimeFailureHistory.read(dataDir));
        String two = record('a') + record('7');
        write(two);
        assertEquals(two, RuntimeFailureHistory.read(dataDir));
        // Each is rejected as a whole: a short record, a last record missing its newline, and nine
        // records.
        for (String malformed : new String[]{"RD1:abc\n", two + "RD1:0", record('1').repeat(9)}) {
            write(malformed);
            assertEquals("", RuntimeFailureHistory.read(dataDir));
        }
    }

    @Test
    public void acknowledgeRemovesTheShownPrefixOnly() throws Exception {
        String shown = record('1') + record('2');
        write(shown + record('3'));
        // The two shown records are the file's prefix, so only the third remains.
        RuntimeFailureHistory.acknowledge(dataDir, shown);
        assertEquals(record('3'), RuntimeFailureHistory.read(dataDir));
        // What was not shown first stays.
        RuntimeFailureHistory.acknowledge(dataDir, record('4'));
        assertEquals(record('3'), RuntimeFailureHistory.read(dataDir));
    }
}
