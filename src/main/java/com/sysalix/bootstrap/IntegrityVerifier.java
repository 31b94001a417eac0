/*
 * Checks the installed APK against integrity metadata. parseIntegrityMetadata validates the
 * metadata blob, optionally checks its HMAC, and yields expected signer-certificate digests and
 * file records. readApkSignerDigests finds the APK signing block from the zip end record, and
 * parseSignerCertDigests hashes every signer certificate. buildIntegrityBlob hashes each listed
 * zip entry into a little-endian observation blob. verifyIntegrity runs these stages in order,
 * derives an expected action from the comparison, and then requires NativeBridge.j, given the raw
 * metadata and the observation blob, to return that same action before acting on it. Each stage
 * maps its failures to its own RootDetectionErrors code.
 */
package com.sysalix.bootstrap;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class IntegrityVerifier {
    /**
     * Eight-byte header magic that parseIntegrityMetadata requires at the start of the unwrapped
     * metadata.
     */
    public static final byte[] integrityMagic = new byte[]{
            82, 65, 80, 73, 78, 84, 49, 0};
    /**
     * Eight-byte magic that buildIntegrityBlob writes at the start of every observation blob.
     */
    public static final byte[] observedMagic = new byte[]{
            82, 65, 80, 79, 66, 83, 49, 0};
    /**
     * HMAC key used over the master secret to derive the root key.
     */
    public static final byte[] integrityKeyLabel = "rap-integrity-v1".getBytes(StandardCharsets.US_ASCII);
    /**
     * Label that, followed by one byte of value 1, is MACed under the root key to derive the
     * metadata authentication key.
     */
    public static final byte[] metadataAuthLabel = "metadata-auth".getBytes(StandardCharsets.US_ASCII);
    /**
     * Sixteen bytes expected at the end of the 24-byte footer that sits just before the central
     * directory. If they are absent, the APK is treated as having no signing block.
     */
    public static final byte[] apkSigBlockMagic = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);

    /**
     * Runs the stages in order: parse the metadata, read the observed signer digests, then build
     * the observation blob. It compares the results, calls the native check, and finally logs,
     * throws or kills the process depending on the agreed action. appInfo.sourceDir names the APK
     * file, while zf must already be open on the entries to hash.
     */
    public static void verifyIntegrity(ApplicationInfo appInfo, ZipFile zf, byte[] rapDat,
            byte[] integritySecret, ByteBuffer status) {
        int expectedAction;
        if (appInfo == null || appInfo.sourceDir == null) {
            throw RootDetectionErrors.errorE1201();
        }
        StatusData statusData;
        try {
            statusData = parseIntegrityMetadata(rapDat, integritySecret);
        } catch (IOException ignored) {
            throw RootDetectionErrors.errorE1203();
        } catch (GeneralSecurityException ignored) {
            throw RootDetectionErrors.errorE1206();
        }
        List<byte[]> expectedCerts;
        List<byte[]> observedCerts;
        try {
            expectedCerts = statusData.certificates;
            observedCerts = readApkSignerDigests(new File(appInfo.sourceDir));
        } catch (VerifyIoException ignored) {
            throw RootDetectionErrors.errorE1208();
        } catch (IOException ignored) {
            throw RootDetectionErrors.errorE1207();
        } catch (GeneralSecurityException ignored) {
            throw RootDetectionErrors.errorE1209();
        }
        byte[] observed;
        try {
            observed = buildIntegrityBlob(zf, statusData, observedCerts);
        } catch (IOException ignored) {
            throw RootDetectionErrors.errorE1210();
        } catch (GeneralSecurityException ignored) {
            throw RootDetectionErrors.errorE1211();
        }
        boolean changed = false;
        List<NamedBlob> items = statusData.files;

        // With no expected certificates this starts true, so any signer passes. Otherwise at least
        // one expected digest must equal one observed digest.
        boolean certMatched = expectedCerts.isEmpty();
        for (byte[] expected : expectedCerts) {
            for (byte[] observedCert : observedCerts) {
                certMatched |= MessageDigest.isEqual(expected, observedCert);
            }
        }
        changed |= !certMatched;

        // Reads back the blob that was just built. Offset 10 skips the 8-byte magic and the 2-byte
        // version to reach the certificate count.
        ByteBuffer view = ByteBuffer.wrap(observed).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) view).position(10);
        int certs = Short.toUnsignedInt(view.getShort());
        int files = Short.toUnsignedInt(view.getShort());
        // Skip the 20-byte header and the certificate digests.
        ((Buffer) view).position(32 * certs + 20);

        // Missing and directory entries are left out of the blob, so a shorter observed list
        // counts as a change.
        changed |= files != items.size();
        // Each record is name length 2, reserved 2, size 8 and digest 32, which makes 44 bytes,
        // followed by the UTF-8 name.
        for (int i = 0; i < files; i++) {
            int nameLen = Short.toUnsignedInt(view.getShort());
            view.getShort();
            long size = view.getLong();
            byte[] digest = new byte[32];
            view.get(digest);
            byte[] nameBytes = new byte[nameLen];
            view.get(nameBytes);
            String name = new String(nameBytes, StandardCharsets.UTF_8);

            NamedBlob expected = null;
            for (NamedBlob item : items) {
                if (item.name.equals(name)) {
                    expected = item;
                    break;
                }
            }

            // A record counts as changed if no expected entry has its name, the sizes differ, or
            // the SHA-256 digests differ.
            changed |= expected == null
                    || expected.size != size
                    || !MessageDigest.isEqual(expected.payload, digest);
        }

        if (!changed) {
            expectedAction = 0;
        } else {
            // The metadata algorithm, which parsing limits to 0..2, picks the response on a
            // change: 0 gives 1, 1 gives 2 and 2 gives 3.
            expectedAction = statusData.algorithm == 0
                    ? 1
                    : (statusData.algorithm == 1 ? 2 : 3);
        }

        // Copies both blobs into direct buffers for the native call. The heap copy of the
        // observation blob is zeroed right after the call.
        ByteBuffer direct = ByteBuffer.allocateDirect(rapDat.length);
        ((Buffer) direct.put(rapDat)).flip();
        ByteBuffer directObserved = ByteBuffer.allocateDirect(observed.length);
        ((Buffer) directObserved.put(observed)).flip();
        int action = NativeBridge.j(direct, status, directObserved);
        Arrays.fill(observed, (byte) 0);

        // The native result must both be in range and equal the Java-computed action. Otherwise
        // E1202 is thrown before any action is taken.
        if (action < 0 || action > 3 || action != expectedAction) {
            throw RootDetectionErrors.errorE1202();
        }
        // Action 1 only logs. Action 2 logs and throws E1205. Action 3 kills the process and halts
        // with status 173, so the throw after it is reached only if both of those return.
        if (action != 0) {
            Log.e("SysaLix", "runtime integrity mismatch; action=" + action);
            if (action != 1) {
                if (action == 3) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    Runtime.getRuntime().halt(173);
                }
                throw RootDetectionErrors.errorE1205();
            }
        }
    }

    /**
     * Hashes each zip entry named in the metadata and packs the results into the layout that
     * verifyIntegrity reads back. The header is followed by the observed certificate digests and
     * then one record per entry that was found. The size field holds the byte count actually read,
     * not the size declared in the zip.
     */
    public static byte[] buildIntegrityBlob(ZipFile zf, StatusData statusData,
            List<byte[]> observedCertDigests) throws IOException, NoSuchAlgorithmException {
        List<NamedBlob> items = statusData.files;
        ArrayList<NamedBlob> observed = new ArrayList<>(items.size());
        // Capacity starts at the 20-byte header plus 32 bytes per certificate digest, and grows by
        // one record size per hashed entry.
        int capacity = 32 * observedCertDigests.size() + 20;
        for (NamedBlob item : items) {
            String name = item.name;
            ZipEntry matched = null;
            // Every entry is scanned for each expected name, so a zip that holds the same name
            // twice is rejected rather than hashing whichever copy comes first.
            for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                if (name.equals(entry.getName())) {
                    if (matched != null) {
                        throw new IOException("duplicate integrity APK entry: " + name);
                    }
                    matched = entry;
                }
            }
            ZipEntry entry = matched;
            // Missing names and directories are skipped rather than rejected. verifyIntegrity then
            // sees the shorter file count as a change.
            if (entry == null || entry.isDirectory()) {
                continue;
            }
            // The declared size must be between 0 and 1 GiB (2^30 bytes). The loop below
            // separately enforces the same cap on the bytes actually read.
            long size = entry.getSize();
            if (size < 0 || entry.getSize() > 1073741824) {
                throw new IOException("integrity entry exceeds the runtime limit: " + name);
            }

            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            long total = 0L;
            byte[] buffer = new byte[8192];
            try (InputStream stream = zf.getInputStream(entry)) {
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    if (read == 0) {
                        continue;
                    }
                    total += read;
                    if (total > 1073741824L || total < 0) {
                        throw new IOException("integrity entry exceeds the runtime limit: " + name);
                    }
                    sha.update(buffer, 0, read);
                }
            }
            observed.add(new NamedBlob(name, total, sha.digest()));
            // The record size is the 44 fixed bytes plus the UTF-8 name length. For "classes.dex"
            // that is 44 + 11 = 55 bytes.
            int recordSize = 44 + name.getBytes(StandardCharsets.UTF_8).length;
            if (recordSize < 0 || capacity > Integer.MAX_VALUE - recordSize) {
                throw new IOException("integrity size overflow");
            }
            capacity += recordSize;
        }

        // At most 16 certificate digests and 65536 bytes in total. Because of this, every count
        // and length written below fits its field.
        if (observedCertDigests.size() > 16 || capacity > 65536) {
            throw new IOException("integrity observations exceed limits");
        }
        ByteBuffer out = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
        out.put(observedMagic);
        out.putShort((short) 1);
        out.putShort((short) observedCertDigests.size());
        out.putShort((short) observed.size());
        out.putShort((short) 0);
        // Body length excludes the 20-byte header.
        out.putInt(capacity - 20);
        for (byte[] digest : observedCertDigests) {
            // Digest length is checked only here, when writing. A digest of the wrong length fails
            // the whole build.
            if (digest.length != 32) {
                throw new IOException("invalid observed certificate digest");
            }
            out.put(digest);
        }
        for (NamedBlob value : observed) {
            byte[] nameBytes = value.name.getBytes(StandardCharsets.UTF_8);
            out.putShort((short) nameBytes.length);
            out.putShort((short) 0);
            out.putLong(value.size);
            out.put(value.payload);
            out.put(nameBytes);
        }
        return out.array();
    }

    /**
     * Finds the zip end-of-central-directory record and the central directory offset, then reads
     * the APK signing block that ends right before that offset. It returns the certificate digests
     * found in the block, or an empty list when no block is present.
     */
    public static List<byte[]> readApkSignerDigests(File apk) throws IOException, NoSuchAlgorithmException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long length = file.length();
            // 65557 is the 22-byte end record plus the largest possible comment of 65535 bytes, so
            // the record must lie within this tail.
            int tailSize = (int) Math.min(length, 65557);
            byte[] tail = new byte[tailSize];
            file.seek(length - tailSize);
            file.readFully(tail);
            int eocd = -1;
            // Scans backward from the last position where a 22-byte record could start. A
            // signature match is accepted only if its comment length runs exactly to the end of
            // the file, which rules out matching bytes inside a comment.
            for (int i = tailSize - 22; i >= 0; --i) {
                if (readIntLe(tail, i) != 0x06054b50) {
                    continue;
                }
                int commentLength = Short.toUnsignedInt((short) (
                        (tail[i + 20] & 0xff)
                                | ((tail[i + 21] & 0xff) << 8)));
                if (commentLength == tailSize - i - 22) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                throw new VerifyIoException("APK EOCD is missing");
            }
            // The central directory offset is stored at end record + 16. It must leave room for
            // the 24-byte footer before it.
            long centralOffset = Integer.toUnsignedLong(readIntLe(tail, eocd + 16));
            if (centralOffset < 24 || centralOffset > length) {
                throw new VerifyIoException("invalid APK central directory offset");
            }

            byte[] footer = new byte[24];
            file.seek(centralOffset - footer.length);
            file.readFully(footer);
            if (!Arrays.equals(Arrays.copyOfRange(footer, 8, footer.length), apkSigBlockMagic)) {
                return Collections.emptyList();
            }

            // The size field excludes its own 8 bytes, so a field value of 4088 means a 4096-byte
            // block. Blocks from 32 bytes up to 64 MiB are accepted.
            long blockSize = readLongLe(footer, 0) + 8;
            if (blockSize < 32 || blockSize > 67_108_864L || blockSize > centralOffset) {
                throw new VerifyIoException("invalid APK signing block size");
            }
            byte[] block = new byte[(int) blockSize];
            file.seek(centralOffset - blockSize);
            file.readFully(block);
            // The size stored at the start of the block must equal the one in the footer.
            if (readLongLe(block, 0) != blockSize - 8) {
                throw new VerifyIoException("APK signing block sizes disagree");
            }
            return parseSignerCertDigests(block);
        }
    }

    /**
     * Unwraps an optional signed envelope and validates the 24-byte header. When a secret is
     * given, it checks the trailing 32-byte HMAC. It then reads the certificate digests and file
     * records, which must end exactly where the MAC begins.
     */
    public static StatusData parseIntegrityMetadata(byte[] blob, byte[] secret)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        byte[] rawBlob = blob;
        byte[] signed = new byte[]{82, 65, 80, 83, 73, 71, 49, 0};
        // Envelope layout is prefix 8, payload length 4, payload, then 64 trailing bytes, which
        // makes 76 bytes of overhead. A 300-byte envelope must declare 224 and yields bytes
        // 12..235 as the metadata.
        if (blob.length >= 8 && Arrays.equals(Arrays.copyOf(blob, 8), signed)) {
            if (blob.length < 76 || blob.length > 65536) {
                throw new IOException("invalid signed integrity envelope");
            }
            int signedSize = ByteBuffer.wrap(blob, 8, 4)
                    .order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (Integer.toUnsignedLong(signedSize) != blob.length - 76L) {
                throw new IOException("invalid signed integrity envelope length");
            }
            rawBlob = Arrays.copyOfRange(blob, 12, blob.length - 64);
        }

        // 56 is the 24-byte header plus the 32-byte MAC, the smallest metadata that can hold both.
        if (rawBlob == null || rawBlob.length < 56 || rawBlob.length > 65536) {
            throw new IOException("invalid RAP integrity metadata size");
        }

        ByteBuffer metadata = ByteBuffer.wrap(rawBlob).order(ByteOrder.LITTLE_ENDIAN);
        byte[] magic = new byte[8];
        metadata.get(magic);
        int version = Short.toUnsignedInt(metadata.getShort());
        int algorithm = Byte.toUnsignedInt(metadata.get());
        int flags = metadata.get();
        int certificateCount = Short.toUnsignedInt(metadata.getShort());
        int fileCount = Short.toUnsignedInt(metadata.getShort());
        long bodySize = Integer.toUnsignedLong(metadata.getInt());
        int reserved = metadata.getInt();
        // Only flag bit 0 may be set, and it must be set exactly when certificates are listed.
        // There may be 1..64 files and up to 16 certificates. bodySize must cover everything
        // between the header and the MAC.
        if (!Arrays.equals(magic, integrityMagic) || version != 1 || algorithm > 2
                || (flags & 0xfe) != 0 || reserved != 0
                || certificateCount > 16
                || fileCount == 0 || fileCount > 64
                || (certificateCount != 0) != ((flags & 1) != 0)
                || bodySize != rawBlob.length - 56) {
            throw new IOException("invalid RAP integrity metadata header");
        }

        // Without a secret the MAC is not compared, but limit below still keeps the last 32 bytes
        // out of parsing.
        if (secret != null) {
            byte[] expectedMac = Arrays.copyOfRange(
                    rawBlob, rawBlob.length - 32, rawBlob.length);
            if (secret.length != 32) {
                throw new IOException("invalid integrity master key size");
            }
            // Key derivation: the root key is an HMAC over the secret keyed by the integrity
            // label. The auth key is an HMAC over the metadata label plus byte 1, keyed by the
            // root key. The MAC is an HMAC over all bytes but the last 32, keyed by the auth key.
            byte[] rootKey = hmacSha256(secret, integrityKeyLabel);
            byte[] authInput = Arrays.copyOf(metadataAuthLabel, metadataAuthLabel.length + 1);
            authInput[authInput.length - 1] = 1;
            byte[] authKey = hmacSha256(authInput, rootKey);
            Arrays.fill(rootKey, (byte) 0);
            try {
                byte[] actualMac = hmacSha256(
                        Arrays.copyOf(rawBlob, rawBlob.length - 32), authKey);
                if (!MessageDigest.isEqual(expectedMac, actualMac)) {
                    throw RootDetectionErrors.errorE1204();
                }
            } finally {
                Arrays.fill(authKey, (byte) 0);
            }
        }

        // Parsing must stop at the MAC, which begins 32 bytes before the end.
        int limit = rawBlob.length - 32;
        ArrayList<byte[]> certificates = new ArrayList<>(certificateCount);
        Set<String> seenCertificates = new HashSet<>();
        for (int i = 0; i < certificateCount; i++) {
            requireRemaining(metadata, limit, 32);
            byte[] digest = new byte[32];
            metadata.get(digest);
            // Digests are deduplicated by hex string because byte arrays in a HashSet compare by
            // identity, not content.
            if (!seenCertificates.add(toHex(digest))) {
                throw new IOException("duplicate expected signing certificate");
            }
            certificates.add(digest);
        }

        ArrayList<NamedBlob> files = new ArrayList<>(fileCount);
        Set<String> seenNames = new HashSet<>();
        for (int i = 0; i < fileCount; i++) {
            // The 44 fixed bytes of a record must fit before the name length is even read. The
            // name is bounds-checked afterward.
            requireRemaining(metadata, limit, 44);
            int pathLength = Short.toUnsignedInt(metadata.getShort());
            int pathReserved = Short.toUnsignedInt(metadata.getShort());
            long fileSize = metadata.getLong();
            byte[] payloadSha256 = new byte[32];
            metadata.get(payloadSha256);
            // Path length must be 1..1024 and the reserved field must be 0.
            if (pathLength == 0 || pathLength > 1024 || pathReserved != 0) {
                throw new IOException("invalid integrity entry record");
            }
            requireRemaining(metadata, limit, pathLength);

            byte[] pathBytes = new byte[pathLength];
            metadata.get(pathBytes);
            String name = new String(pathBytes, StandardCharsets.UTF_8);
            // unsafe becomes true when the name must be rejected: bytes that don't round-trip
            // through UTF-8, a leading "/", a NUL, or an empty, "." or ".." segment. Splitting
            // with -1 keeps trailing empty segments, so "a/" is rejected.
            boolean unsafe = !Arrays.equals(pathBytes, name.getBytes(StandardCharsets.UTF_8))
                    || name.isEmpty() || name.startsWith("/") || name.indexOf(0) >= 0;
            for (String part : name.split("/", -1)) {
                if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                    unsafe = true;
                }
            }
            if (unsafe || !seenNames.add(name)) {
                throw new IOException("invalid or duplicate integrity entry name");
            }
            files.add(new NamedBlob(name, fileSize, payloadSha256));
        }
        // Leftover bytes between the last record and the MAC are rejected.
        if (metadata.position() != limit) {
            throw new IOException("trailing integrity metadata bytes");
        }
        return new StatusData(algorithm, certificates, files);
    }

    /**
     * Fails when fewer than the given number of bytes remain before limit. The comparison is
     * written as position > limit - bytes so that it cannot overflow.
     */
    public static void requireRemaining(ByteBuffer buffer, int limit, int bytes)
            throws EOFException {
        if (bytes < 0 || buffer.position() > limit - bytes) {
            throw new EOFException("truncated integrity metadata");
        }
    }

    /**
     * Walks the ID-value pairs between the block's leading 8-byte size and its 24-byte footer. For
     * each signature-scheme ID, every signer is length-prefixed, and its signed data holds a
     * digests section followed by a certificates section. Each DER certificate is hashed with
     * SHA-256, and duplicates are dropped across signers and schemes. Any length that overruns its
     * enclosing field, or leaves bytes over, raises VerifyIoException.
     */
    public static ArrayList<byte[]> parseSignerCertDigests(byte[] block)
            throws VerifyIoException, NoSuchAlgorithmException {
        ArrayList<byte[]> certificates = new ArrayList<>();
        Set<String> seenCertificates = new HashSet<>();
        Set<Integer> seenIds = new HashSet<>();
        int pairs = 8;
        int limit = block.length - 24;
        while (pairs < limit) {
            long pairLenLong = readLongLe(block, pairs);
            // A pair needs at least 4 bytes for its ID. The cap keeps the cast to int lossless.
            if (pairLenLong < 4 || pairLenLong > Integer.MAX_VALUE) {
                throw new VerifyIoException("invalid APK signing pair size");
            }
            int pairEnd = addExact(pairs + 8, (int) pairLenLong);
            if (pairEnd > limit) {
                throw new VerifyIoException("APK signing pair exceeds block");
            }
            int id = readIntLe(block, pairs + 8);
            // Each ID may appear only once, including IDs that are otherwise skipped.
            if (!seenIds.add(id)) {
                throw new VerifyIoException("duplicate APK signing block ID");
            }
            // APK Signature Scheme v2, v3 and v3.1 block IDs
            if (id == 0x7109871a || id == 0xf05368c0
                    || id == 0x1b93ad61) {
                // The pair value starts with the 4-byte length of the signer sequence, which must
                // end exactly at the pair end.
                int signersStart = pairs + 12;
                if (signersStart < 0 || pairEnd < signersStart || pairEnd > block.length) {
                    throw new VerifyIoException("invalid APK signing cursor");
                }
                if (signersStart > pairEnd - 4) {
                    throw new VerifyIoException("truncated APK signing length");
                }
                long signersLength = Integer.toUnsignedLong(readIntLe(block, signersStart));
                int signer = pairs + 16;
                if (signersLength > Integer.MAX_VALUE) {
                    throw new VerifyIoException("APK signing field is too large");
                }
                int signersEnd = addExact(signer, (int) signersLength);
                if (signersEnd > pairEnd) {
                    throw new VerifyIoException("truncated APK signing field");
                }
                if (signer < 0 || signersEnd < signer || signersEnd > block.length) {
                    throw new VerifyIoException("invalid APK signing cursor");
                }
                if (signersEnd != pairEnd) {
                    throw new VerifyIoException("trailing APK signing field bytes");
                }
                int signerEnd;
                for (; signer != signersEnd; signer = signerEnd) {
                    if (signer > signersEnd - 4) {
                        throw new VerifyIoException("truncated APK signing length");
                    }
                    long signerLength = Integer.toUnsignedLong(readIntLe(block, signer));
                    signer += 4;
                    if (signerLength > Integer.MAX_VALUE) {
                        throw new VerifyIoException("APK signing field is too large");
                    }
                    signerEnd = addExact(signer, (int) signerLength);
                    if (signerEnd > signersEnd) {
                        throw new VerifyIoException("truncated APK signing field");
                    }
                    if (signer < 0 || signerEnd < signer || signerEnd > block.length) {
                        throw new VerifyIoException("invalid APK signing cursor");
                    }
                    // Signed data is the first length-prefixed field inside the signer.
                    if (signer > signerEnd - 4) {
                        throw new VerifyIoException("truncated APK signing length");
                    }
                    long signedDataLength = Integer.toUnsignedLong(readIntLe(block, signer));
                    int signedDataStart = signer + 4;
                    if (signedDataLength > Integer.MAX_VALUE) {
                        throw new VerifyIoException("APK signing field is too large");
                    }
                    int signedDataEnd = addExact(signedDataStart, (int) signedDataLength);
                    if (signedDataEnd > signerEnd) {
                        throw new VerifyIoException("truncated APK signing field");
                    }
                    SigningBlockReader signedData = new SigningBlockReader(
                            block, signedDataStart, signedDataEnd);
                    // Skip the digests section; the certificates section follows it.
                    signedData.readSection();
                    SigningBlockReader certificatesRecord = signedData.readSection();
                    int certificateLimit = certificatesRecord.limit;
                    if (certificatesRecord.position == certificateLimit) {
                        throw new VerifyIoException("APK signer has no certificate");
                    }
                    // Each element of the certificates section is one length-prefixed DER
                    // certificate. An empty section is rejected above.
                    while (certificatesRecord.position != certificateLimit) {
                        SigningBlockReader certificate = certificatesRecord.readSection();
                        byte[] der = Arrays.copyOfRange(certificatesRecord.data,
                                certificate.position, certificate.limit);
                        certificate.position = certificate.limit;
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest(der);
                        if (seenCertificates.add(toHex(digest))) {
                            certificates.add(digest);
                        }
                    }
                }
            }
            pairs = pairEnd;
        }
        // The pairs must tile the region exactly up to the footer.
        if (pairs != limit) {
            throw new VerifyIoException("APK signing pairs do not fill block");
        }
        // Sorting makes the result independent of the order of schemes and signers in the block.
        Collections.sort(certificates, new ByteArrayComparator());
        return certificates;
    }

    /**
     * Reads four bytes as a little-endian int; for example, bytes 01 02 00 00 give 0x201 = 513.
     * The caller must keep offset + 3 inside the array.
     */
    public static int readIntLe(byte[] data, int offset) {
        return (data[offset] & 0xff)
                | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 3] & 0xff) << 24);
    }

    public static long readLongLe(byte[] data, int offset) {
        // The low word is widened as unsigned so its sign bit cannot fill the high 32 bits.
        return Integer.toUnsignedLong(readIntLe(data, offset))
                | (Integer.toUnsignedLong(readIntLe(data, offset + 4)) << 32);
    }

    /**
     * A negative right operand is rejected along with sums past Integer.MAX_VALUE, all reported as
     * VerifyIoException.
     */
    public static int addExact(int left, int right) throws VerifyIoException {
        if (right < 0 || left > Integer.MAX_VALUE - right) {
            throw new VerifyIoException("APK signing size overflow");
        }
        return left + right;
    }

    /**
     * The argument order is data first and key second. parseIntegrityMetadata relies on this order
     * when deriving its keys.
     */
    public static byte[] hmacSha256(byte[] data, byte[] key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * Produces two lowercase hex digits per byte. The string serves as a content-equal HashSet
     * key.
     */
    public static String toHex(byte[] data) {
        StringBuilder output = new StringBuilder(data.length * 2);
        for (byte value : data) {
            output.append(String.format("%02x", Byte.toUnsignedInt(value)));
        }
        return output.toString();
    }

}
