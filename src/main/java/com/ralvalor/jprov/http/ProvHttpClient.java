/*
 * Plain HTTP client whose four verb methods each pass the matching ProvHttpMethod and the request
 * to the inherited connect and return its response unchanged. The config lives in the base class,
 * either from its no-arg constructor or from the config given here; ProvHttpsClient extends this
 * class and adds a config check before each verb.
 */
package com.ralvalor.jprov.http;

import com.ralvalor.jprov.http.api.ProvBaseHttpClient;
import com.ralvalor.jprov.http.api.ProvIHttpClient;
import com.ralvalor.jprov.http.bean.ProvHttpClientConfig;
import com.ralvalor.jprov.http.bean.ProvHttpMethod;
import com.ralvalor.jprov.http.bean.ProvHttpRequest;
import com.ralvalor.jprov.http.bean.ProvHttpResponse;
import com.ralvalor.jprov.http.exception.ProvHttpException;

public class ProvHttpClient extends ProvBaseHttpClient  implements ProvIHttpClient {

    /**
     * Leaves the config to whatever the base class no-arg constructor sets.
     */
    public ProvHttpClient() {

    }

    public ProvHttpClient(ProvHttpClientConfig httpClientConfig) {
        super(httpClientConfig);
    }

    @Override
    public ProvHttpResponse get(ProvHttpRequest request) throws ProvHttpException {
        return connect(ProvHttpMethod.GET, request);
    }

    @Override
    public ProvHttpResponse post(ProvHttpRequest request) throws ProvHttpException {
        return connect(ProvHttpMethod.POST, request);
    }

    @Override
    public ProvHttpResponse put(ProvHttpRequest request) throws ProvHttpException {
        return connect(ProvHttpMethod.PUT, request);
    }

    @Override
    public ProvHttpResponse delete(ProvHttpRequest request) throws ProvHttpException {
        return connect(ProvHttpMethod.DELETE, request);
    }
}
