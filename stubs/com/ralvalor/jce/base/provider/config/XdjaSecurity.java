/*
 * Stand-in for the provider configuration of the outside com.ralvalor.jce library, which can't be
 * had.
 */
package com.ralvalor.jce.base.provider.config;

import java.security.Provider;
import java.security.Security;

public class XdjaSecurity {

    /**
     * Puts the provider first in the JCA provider list.
     */
    public static void addFirstProvider(Provider provider) {
        Security.insertProviderAt(provider, 1);
    }
}
