package com.ralvalor.jprov.http.bean;

import java.security.KeyStore;

/**
 * Config of an HTTPS client: with SSL enabled, the connection's SSLContext uses sslProtocol and
 * trusts trustStore. A null trustStore leaves the provider's default trust.
 */
public class ProvHttpsClientConfig extends ProvHttpClientConfig {
    private boolean sslEnabled;
    private String sslProtocol;
    private KeyStore trustStore;
    private String trustStorePassword;

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public String getSslProtocol() {
        return sslProtocol;
    }

    public void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

    public KeyStore getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(KeyStore trustStore) {
        this.trustStore = trustStore;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }
}
