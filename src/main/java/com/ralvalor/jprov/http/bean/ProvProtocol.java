package com.ralvalor.jprov.http.bean;

/**
 * The SSLContext protocols that XDJAJSSE serves, by the name it serves them under.
 */
public enum ProvProtocol {
    GMSSLv11("GMSSLv1.1"),
    TLSV12("TLSv1.2");

    private final String value;

    ProvProtocol(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
