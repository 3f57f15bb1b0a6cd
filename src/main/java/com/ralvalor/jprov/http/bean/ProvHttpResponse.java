package com.ralvalor.jprov.http.bean;

/**
 * The peer's status code and body, whatever the code.
 */
public class ProvHttpResponse {
    private int statusCode;
    private String body;

    public ProvHttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
