package com.sysalix.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IntegrityVerifierTest {
    private static final byte[] SECRET = new byte[32];
    private static final String ENTRY = "classes.dex";
    private static final byte[] CONTENT = "dex\n035".getBytes(StandardCharsets.US_ASCII);

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** Metadata listing ENTRY with this content and no signer, MAC'd with SECRET. */
    private static byte[] metadata(int algorithm, byte[] content) throws Exception {
        byte[] name = ENTRY.getBytes(StandardCharsets.UTF_8);
        int body = 44 + name.length;
        ByteBuffer out = ByteBuffer.allocate(24 + body + 32).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RAPINT1\0".getBytes(StandardCharsets.US_ASCII)).putShort((short) 1)
                .put((byte) algorithm).put((byte) 0).putShort((short) 0).putShort((short) 1)
                .putInt(body).putInt(0);
        out.putShort((short) name.length).putShort((short) 0).putLong(content.length)
                .put(sha256(content)).put(name);
        byte[] label = Arrays.copyOf("metadata-auth".getBytes(StandardCharsets.US_ASCII), 14);
        label[13] = 1;
        byte[] root = hmac("rap-integrity-v1".getBytes(StandardCharsets.US_ASCII), SECRET);
        out.put(hmac(hmac(root, label), Arrays.copyOf(out.array(), 24 + body)));
        return out.array();
    }

    private static void verify(byte[] rapDat) throws Exception {
        ApplicationInfo info = AppFixture.install(ENTRY, CONTENT);
        try (ZipFile zip = new ZipFile(info.sourceDir)) {
            IntegrityVerifier.verifyIntegrity(info, zip, rapDat, SECRET, ByteBuffer.allocateDirect(16));
        }
    }

    private static String errorOf(byte[] rapDat) throws Exception {
        try {
            verify(rapDat);
        } catch (SecurityException e) {
            return e.getMessage();
        }
        return "none";
    }

    @Test
    public void unchangedApkPassesAndAChangeIsLoggedOrThrownByAlgorithm() throws Exception {
        verify(metadata(2, CONTENT));
        assertTrue(ShadowLog.getLogsForTag("SysaLix").isEmpty());
        byte[] changed = "dex\n036".getBytes(StandardCharsets.US_ASCII);
        verify(metadata(0, changed));
        assertEquals("runtime integrity mismatch; action=1", ShadowLog.getLogsForTag("SysaLix").get(0).msg);
        assertEquals("RAP-E1205", errorOf(metadata(1, changed)));
    }

    @Test
    public void badMetadataOrAppFailsWithItsCode() throws Exception {
        byte[] forged = metadata(1, CONTENT);
        forged[forged.length - 1] ^= 1;
        assertEquals("RAP-E1204", errorOf(forged));
        assertEquals("RAP-E1203", errorOf(Arrays.copyOf(metadata(1, CONTENT), 60)));
        try {
            IntegrityVerifier.verifyIntegrity(new ApplicationInfo(), null, metadata(1, CONTENT), SECRET, null);
            fail();
        } catch (SecurityException e) {
            assertEquals("RAP-E1201", e.getMessage());
        }
    }

    private static byte[] section(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        ByteBuffer out = ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN).putInt(length);
        for (byte[] part : parts) {
            out.put(part);
        }
        return out.array();
    }

    /** An APK Signing Block with one v2 pair holding these signers' certificate lists. */
    private static byte[] signingBlock(byte[][]... signers) {
        List<byte[]> signerRecords = new ArrayList<>();
        for (byte[][] certificates : signers) {
            byte[][] certs = new byte[certificates.length][];
            for (int i = 0; i < certs.length; i++) {
                certs[i] = section(certificates[i]);
            }
            signerRecords.add(section(section(section(), section(certs))));
        }
        byte[] value = section(signerRecords.toArray(new byte[0][]));
        int size = 8 + 12 + value.length + 24;
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putLong(size - 8)
                .putLong(4 + value.length).putInt(0x7109871a).put(value)
                .putLong(size - 8).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII)).array();
    }

    @Test
    public void signerDigestsAreSortedAndUniqueAndATruncatedBlockFails() throws Exception {
        byte[] first = {1, 2, 3};
        byte[] second = {9, 8};
        List<byte[]> digests = IntegrityVerifier.parseSignerCertDigests(
                signingBlock(new byte[][]{first, second}, new byte[][]{second}));
        List<String> expected = new ArrayList<>(Arrays.asList(
                IntegrityVerifier.toHex(sha256(first)), IntegrityVerifier.toHex(sha256(second))));
        expected.sort(null);
        List<String> actual = new ArrayList<>();
        for (byte[] digest : digests) {
            actual.add(IntegrityVerifier.toHex(digest));
        }
        assertEquals(expected, actual);

        byte[] truncated = signingBlock(new byte[][]{first});
        // The certificate's length now runs past its signed data.
        truncated[truncated.length - 24 - first.length - 4] = 40;
        try {
            IntegrityVerifier.parseSignerCertDigests(truncated);
            fail();
        } catch (VerifyIoException expectedFailure) {
        }
    }
}
