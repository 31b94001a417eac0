package com.sysalix.bootstrap;

/**
 * Only its class object is used, as a lock.
 */
public final class SyncLock {
}
