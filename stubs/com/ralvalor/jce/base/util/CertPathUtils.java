/*
 * Stand-in for the certificate utilities of the outside com.ralvalor.jce library, which can't be
 * had.
 */
package com.ralvalor.jce.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CertPathUtils {

    /**
     * True for the certificate-file types that are read as certificates rather than as a store.
     */
    public static boolean checkSupportType(String type) {
        return "PEM".equalsIgnoreCase(type);
    }

    /**
     * Reads every X.509 certificate in the stream and closes it.
     */
    public static List<X509Certificate> readCertificatesFromInputStream(InputStream in) throws CertificateException, IOException {
        List<X509Certificate> certificates = new ArrayList<>();
        try (InputStream stream = in) {
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(stream)) {
                certificates.add((X509Certificate) certificate);
            }
        }
        return certificates;
    }
}
