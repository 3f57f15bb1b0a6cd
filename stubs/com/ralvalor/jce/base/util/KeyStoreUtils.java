/*
 * Stand-in for the key store utilities of the outside com.ralvalor.jce library, which can't be
 * had.
 */
package com.ralvalor.jce.base.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

public class KeyStoreUtils {

    /**
     * An empty BKS store from the XDJA provider holding each certificate as a trusted entry,
     * named trust-0, trust-1 and so on.
     */
    public static KeyStore generateGMSSLTrustStoreWithBKS(List<X509Certificate> certificates) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("BKS", "XDJA");
        keyStore.load(null, null);
        for (int i = 0; i < certificates.size(); i++) {
            keyStore.setCertificateEntry("trust-" + i, certificates.get(i));
        }
        return keyStore;
    }
}
