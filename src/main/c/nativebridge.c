/*
 * The native side of NativeBridge.j. It parses the integrity metadata and the observation blob
 * on its own and works out the action with the same rules as IntegrityVerifier.verifyIntegrity,
 * so that the Java check alone does not decide. All fields are little-endian. The MAC is not
 * checked here: the Java side holds the secret.
 */
#include <jni.h>
#include <stddef.h>
#include <stdint.h>
#include <string.h>

static const uint8_t signed_magic[8] = {'R', 'A', 'P', 'S', 'I', 'G', '1', 0};
static const uint8_t integrity_magic[8] = {'R', 'A', 'P', 'I', 'N', 'T', '1', 0};
static const uint8_t observed_magic[8] = {'R', 'A', 'P', 'O', 'B', 'S', '1', 0};

struct record {
    const uint8_t *name;
    unsigned name_len;
    uint64_t size;
    const uint8_t *digest;
};

static unsigned u16(const uint8_t *p)
{
    return (unsigned) p[0] | ((unsigned) p[1] << 8);
}

static uint32_t u32(const uint8_t *p)
{
    return (uint32_t) p[0] | ((uint32_t) p[1] << 8) | ((uint32_t) p[2] << 16)
            | ((uint32_t) p[3] << 24);
}

static uint64_t u64(const uint8_t *p)
{
    return (uint64_t) u32(p) | ((uint64_t) u32(p + 4) << 32);
}

/*
 * One entry record: a 2-byte name length, 2 reserved zero bytes, an 8-byte size and a 32-byte
 * digest, then the name. Returns the position after it, or NULL when it runs past end.
 */
static const uint8_t *read_record(const uint8_t *p, const uint8_t *end, struct record *out)
{
    if (end - p < 44 || u16(p + 2) != 0) {
        return NULL;
    }
    out->name_len = u16(p);
    out->size = u64(p + 4);
    out->digest = p + 12;
    p += 44;
    if ((size_t) (end - p) < out->name_len) {
        return NULL;
    }
    out->name = p;
    return p + out->name_len;
}

static int integrity_action(const uint8_t *dat, size_t dat_len, const uint8_t *obs, size_t obs_len)
{
    /* The signed envelope: magic, u32 length, the metadata, a 64-byte trailer. */
    if (dat_len >= 8 && memcmp(dat, signed_magic, 8) == 0) {
        if (dat_len < 76 || dat_len > 65536 || u32(dat + 8) != dat_len - 76) {
            return -1;
        }
        dat += 12;
        dat_len -= 76;
    }
    /* A 24-byte header, the certificate digests, the records, then a 32-byte MAC. */
    if (dat_len < 56 || dat_len > 65536 || memcmp(dat, integrity_magic, 8) != 0) {
        return -1;
    }
    unsigned algorithm = dat[10];
    unsigned flags = dat[11];
    unsigned cert_count = u16(dat + 12);
    unsigned file_count = u16(dat + 14);
    if (u16(dat + 8) != 1 || algorithm > 2 || (flags & 0xfe) != 0 || u32(dat + 20) != 0
            || cert_count > 16 || file_count == 0 || file_count > 64
            || (cert_count != 0) != ((flags & 1) != 0) || u32(dat + 16) != dat_len - 56) {
        return -1;
    }
    const uint8_t *p = dat + 24;
    const uint8_t *limit = dat + dat_len - 32;
    if ((size_t) (limit - p) < 32u * cert_count) {
        return -1;
    }
    const uint8_t *expected_certs = p;
    p += 32u * cert_count;
    struct record expected[64];
    for (unsigned i = 0; i < file_count; i++) {
        p = read_record(p, limit, &expected[i]);
        if (p == NULL || expected[i].name_len == 0 || expected[i].name_len > 1024) {
            return -1;
        }
    }
    if (p != limit) {
        return -1;
    }

    /* The observation blob: magic, version 1, certificate and record counts, body length. */
    if (obs_len < 20 || memcmp(obs, observed_magic, 8) != 0 || u16(obs + 8) != 1
            || u32(obs + 16) != obs_len - 20) {
        return -1;
    }
    unsigned observed_certs = u16(obs + 10);
    unsigned observed_files = u16(obs + 12);
    const uint8_t *q = obs + 20;
    const uint8_t *end = obs + obs_len;
    if ((size_t) (end - q) < 32u * observed_certs) {
        return -1;
    }

    /* An empty expected list accepts any signer; else one expected digest must be observed. */
    int cert_matched = cert_count == 0;
    for (unsigned i = 0; i < cert_count; i++) {
        for (unsigned k = 0; k < observed_certs; k++) {
            cert_matched |= memcmp(expected_certs + 32u * i, q + 32u * k, 32) == 0;
        }
    }
    int changed = !cert_matched;
    q += 32u * observed_certs;
    /* A missing entry is left out of the observations, so it shows as a count mismatch. */
    changed |= observed_files != file_count;
    for (unsigned i = 0; i < observed_files; i++) {
        struct record seen;
        q = read_record(q, end, &seen);
        if (q == NULL) {
            return -1;
        }
        const struct record *match = NULL;
        for (unsigned k = 0; k < file_count && match == NULL; k++) {
            if (expected[k].name_len == seen.name_len
                    && memcmp(expected[k].name, seen.name, seen.name_len) == 0) {
                match = &expected[k];
            }
        }
        changed |= match == NULL || match->size != seen.size
                || memcmp(match->digest, seen.digest, 32) != 0;
    }
    if (q != end) {
        return -1;
    }
    return changed ? (int) algorithm + 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_sysalix_bootstrap_NativeBridge_j(JNIEnv *env, jclass type,
        jobject rap_dat, jobject status, jobject observed)
{
    (void) type;
    /* status is the caller's; it is left as it is. */
    (void) status;
    if (rap_dat == NULL || observed == NULL) {
        return -1;
    }
    const uint8_t *dat = (*env)->GetDirectBufferAddress(env, rap_dat);
    const uint8_t *obs = (*env)->GetDirectBufferAddress(env, observed);
    jlong dat_len = (*env)->GetDirectBufferCapacity(env, rap_dat);
    jlong obs_len = (*env)->GetDirectBufferCapacity(env, observed);
    if (dat == NULL || obs == NULL || dat_len < 0 || obs_len < 0) {
        return -1;
    }
    return integrity_action(dat, (size_t) dat_len, obs, (size_t) obs_len);
}
