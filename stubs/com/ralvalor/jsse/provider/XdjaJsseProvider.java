/*
 * Stand-in for the XDJAJSSE provider of the outside com.ralvalor.jsse library, which can't be had.
 * It hands every service on to the JDK's SunJSSE. No served package implements GMSSL 1.1 with a
 * server side, so "GMSSLv1.1" is carried over the JDK's TLS 1.2, with EC or RSA keys, not SM2.
 */
package com.ralvalor.jsse.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public class XdjaJsseProvider extends Provider {

    public XdjaJsseProvider() {
        super("XDJAJSSE", 1.0, "XDJAJSSE stand-in: SSLContext, KeyManagerFactory and TrustManagerFactory from SunJSSE");
        handOn("SSLContext", "GMSSLv1.1", "TLSv1.2");
        handOn("SSLContext", "TLSv1.2", "TLSv1.2");
        handOn("KeyManagerFactory", "PKIX", "PKIX");
        handOn("TrustManagerFactory", "PKIX", "PKIX");
    }

    private void handOn(String type, String algorithm, String sunJsseAlgorithm) {
        final Service service = Security.getProvider("SunJSSE").getService(type, sunJsseAlgorithm);
        putService(new Service(this, type, algorithm, service.getClassName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                return service.newInstance(constructorParameter);
            }
        });
    }
}
