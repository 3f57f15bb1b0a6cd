/*
 * Runs a GM HTTPS server on localhost at ProvConstant.PORT with an echo handler and then calls it
 * three ways: a blocking GET and POST through GMHttpsClient, an asynchronous GET awaited on a
 * latch, and a POST through a ProvHttpsClient built from the server's certificate. Both clients
 * trust only that certificate, one through a PEM trust store and the other through the certificate
 * itself.
 */
package com.ralvalor.jprov.example;

import com.ralvalor.jprov.constant.ProvConstant;
import com.ralvalor.jprov.context.ProvContext;
import com.ralvalor.jprov.http.ProvHttpsClient;
import com.ralvalor.jprov.http.bean.ProvHttpRequest;
import com.ralvalor.jprov.http.bean.ProvHttpResponse;
import com.ralvalor.jprov.http.bean.ProvProtocol;
import com.ralvalor.jprov.https.GMHttpsClient;
import com.ralvalor.jprov.https.GMHttpsMethod;
import com.ralvalor.jprov.https.GMHttpsRequest;
import com.ralvalor.jprov.https.GMHttpsResponse;
import com.ralvalor.jprov.https.GMHttpsServer;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's start: a GM HTTPS server on localhost, called by GMHttpsClient (blocking and
 * asynchronous) and by ProvHttpsClient built from the server's certificate.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        KeyStore serverStore = ProvContext.getStore("server-ec.p12", "PKCS12", null, "123456");
        // GET answers with the request URI, POST with the request body.
        GMHttpsServer.Handler echo = new GMHttpsServer.Handler() {
            public GMHttpsResponse onRequest(GMHttpsRequest request) {
                // getBytes uses the platform default charset, the same charset print uses to
                // decode the answer.
                return new GMHttpsResponse(200, request.getMethod() == GMHttpsMethod.GET ? request.getUri().getBytes() : request.getBody());
            }

            public void onRequestError(String errMsg) {
                System.out.println("request error: " + errMsg);
            }
        };
        // With no client store and clientAuth false, any client may connect; the two contexts
        // route GET on /get and POST on /post to the echo handler.
        GMHttpsServer.startHttpsServer(serverStore, "123456".toCharArray(), null, false, new GMHttpsServer.Context[]{
                new GMHttpsServer.Context("/get", GMHttpsMethod.GET, echo),
                new GMHttpsServer.Context("/post", GMHttpsMethod.POST, echo)},
                "localhost", ProvConstant.PORT, ProvProtocol.GMSSLv11.getValue());
        String url = "https://localhost:" + ProvConstant.PORT;

        KeyStore trustStore = ProvContext.getTrustStore("server-ec.pem", "PEM", null, null);
        // The two nulls are the client key store and its password, which are left out because this
        // server asks for no client certificate.
        GMHttpsClient client = new GMHttpsClient(null, null, trustStore);
        print("GET", client.get(url + "/get?name=jprov"));
        print("POST", client.post(url + "/post", "hello jprov"));
        // Both listener paths count the latch down, so the wait ends on an answer or on an error;
        // the 10 second bound stops main from waiting forever if neither is called.
        CountDownLatch answered = new CountDownLatch(1);
        client.asyncGet(url + "/get?async=true", new GMHttpsClient.Listener() {
            public void onResponse(GMHttpsResponse response) {
                print("async GET", response);
                answered.countDown();
            }

            public void onResponseError(String errMsg) {
                System.out.println("async GET error: " + errMsg);
                answered.countDown();
            }
        });
        answered.await(10, TimeUnit.SECONDS);

        X509Certificate serverCert = (X509Certificate) serverStore.getCertificate("server");
        // ProvHttpsClient builds its own trust from this one certificate, so no trust store is
        // passed.
        ProvHttpResponse response = new ProvHttpsClient(serverCert).post(new ProvHttpRequest(url + "/post", "hello ProvHttpsClient"));
        System.out.println("ProvHttpsClient POST: " + response.getStatusCode() + " " + response.getBody());
        // GMHttpsServer has no stop, so the example ends the JVM itself.
        System.exit(0);
    }

    private static void print(String call, GMHttpsResponse response) {
        System.out.println(call + ": " + response.getCode() + " " + new String(response.getBody()));
    }
}
