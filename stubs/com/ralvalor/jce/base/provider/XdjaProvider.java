/*
 * Stand-in for the XDJA provider of the outside com.ralvalor.jce library, which can't be had: it
 * serves only the BKS key store, handed on to BouncyCastle's.
 */
package com.ralvalor.jce.base.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

public class XdjaProvider extends Provider {

    public XdjaProvider() {
        super("XDJA", 1.0, "XDJA stand-in: BKS key store from BouncyCastle");
        final Service bks = new BouncyCastleProvider().getService("KeyStore", "BKS");
        putService(new Service(this, "KeyStore", "BKS", bks.getClassName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
                return bks.newInstance(constructorParameter);
            }
        });
    }
}
