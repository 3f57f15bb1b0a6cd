package com.ralvalor.jprov.http.bean;

/**
 * A request URL and its body. A null body sends none.
 */
public class ProvHttpRequest {
    private String url;
    private String body;

    public ProvHttpRequest(String url) {
        this(url, null);
    }

    public ProvHttpRequest(String url, String body) {
        this.url = url;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }
}
