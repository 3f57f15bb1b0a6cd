package com.ralvalor.jprov.http.api;

import com.ralvalor.jprov.http.bean.ProvHttpRequest;
import com.ralvalor.jprov.http.bean.ProvHttpResponse;
import com.ralvalor.jprov.http.exception.ProvHttpException;

/**
 * The verbs of an HTTP client. Every call answers with the peer's status code and body.
 */
public interface ProvIHttpClient {

    ProvHttpResponse get(ProvHttpRequest request) throws ProvHttpException;

    ProvHttpResponse post(ProvHttpRequest request) throws ProvHttpException;

    ProvHttpResponse put(ProvHttpRequest request) throws ProvHttpException;

    ProvHttpResponse delete(ProvHttpRequest request) throws ProvHttpException;
}
