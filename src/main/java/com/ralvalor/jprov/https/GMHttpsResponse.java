package com.ralvalor.jprov.https;

/**
 * A response code and body, as a Handler answers and a GMHttpsClient receives.
 */
public class GMHttpsResponse {
    private int code;
    private byte[] body;

    public GMHttpsResponse(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public byte[] getBody() {
        return body;
    }
}
