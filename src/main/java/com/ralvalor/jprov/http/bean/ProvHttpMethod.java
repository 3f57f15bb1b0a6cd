package com.ralvalor.jprov.http.bean;

/**
 * The HTTP methods of ProvIHttpClient. The name is sent as the request method.
 */
public enum ProvHttpMethod {
    GET, POST, PUT, DELETE
}
