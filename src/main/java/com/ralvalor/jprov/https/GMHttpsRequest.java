package com.ralvalor.jprov.https;

/**
 * A request as the client sends it and the server hands it to its Handler.
 */
public class GMHttpsRequest {
    private Object tag;
    private String uri;
    private GMHttpsMethod method;
    private byte[] body;

    public GMHttpsRequest(Object tag, String uri, GMHttpsMethod method, byte[] body) {
        this.tag = tag;
        this.uri = uri;
        this.method = method;
        this.body = body;
    }

    /**
     * method must be the name of a GMHttpsMethod.
     */
    public GMHttpsRequest(Object tag, String uri, String method, byte[] body) {
        this(tag, uri, GMHttpsMethod.valueOf(method), body);
    }

    public String getUri() {
        return uri;
    }

    public GMHttpsMethod getMethod() {
        return method;
    }

    public byte[] getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "GMHttpsRequest{" + method + " " + uri + ", body " + (body == null ? 0 : body.length) + " bytes}";
    }
}
