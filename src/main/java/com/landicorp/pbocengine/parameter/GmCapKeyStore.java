/*
 * A separate shared CapKeyStore instance with the same RID-plus-index keying, so its records stay
 * apart from CapKeyStore.getInstance().
 */
package com.landicorp.pbocengine.parameter;

/**
 * CA public keys of the SM (国密) algorithm, kept apart from the RSA keys.
 */
public final class GmCapKeyStore extends CapKeyStore {
    private static final GmCapKeyStore instance = new GmCapKeyStore();

    public static GmCapKeyStore getInstance() {
        return instance;
    }

    private GmCapKeyStore() {
    }
}
