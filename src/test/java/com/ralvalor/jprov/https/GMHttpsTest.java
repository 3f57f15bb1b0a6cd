/*
 * Tests GMHttpsServer and GMHttpsClient against one GMSSLv1.1 server on the EC store, shared by
 * every test. One handler records each request in received and each error in errors, and answers
 * with whatever answer a test set just before its call, so assertions read the last recorded
 * entry. The lists are copy-on-write and answer is volatile because the handler may run on threads
 * other than the test's. The tests cover blocking and asynchronous calls, which answers carry a
 * body, 405 for a wrong method, client authentication and platform default trust.
 */
package com.ralvalor.jprov.https;

import com.ralvalor.jprov.http.bean.ProvProtocol;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static com.ralvalor.jprov.TestMaterial.PASS;
import static com.ralvalor.jprov.TestMaterial.startServer;
import static com.ralvalor.jprov.TestMaterial.store;
import static com.ralvalor.jprov.TestMaterial.withDefaultTrust;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GMHttpsTest {
    private static final String GMSSL = ProvProtocol.GMSSLv11.getValue();
    // The handler records each request and error and answers with whatever the test set.
    private static final List<GMHttpsRequest> received = new CopyOnWriteArrayList<>();
    private static final List<String> errors = new CopyOnWriteArrayList<>();
    private static volatile GMHttpsResponse answer;
    private static final GMHttpsServer.Handler handler = new GMHttpsServer.Handler() {
        public GMHttpsResponse onRequest(GMHttpsRequest request) {
            received.add(request);
            return answer;
        }

        public void onRequestError(String errMsg) {
            errors.add(errMsg);
        }
    };
    private static String url;
    private static GMHttpsClient client;

    interface AsyncCall {
        void call(GMHttpsClient.Listener listener) throws Exception;
    }

    @BeforeAll
    static void start() throws Exception {
        url = startServer("server-ec.p12", null, false, GMSSL, handler);
        // The two nulls leave the client without a key of its own; it trusts the server store
        // directly.
        client = new GMHttpsClient(null, null, store("server-ec.p12"));
    }

    /**
     * Throws if no request has been recorded yet.
     */
    private static GMHttpsRequest last() {
        return received.get(received.size() - 1);
    }

    private static void assertLast(String uri, GMHttpsMethod method, String body) {
        assertEquals(uri, last().getUri());
        assertEquals(method, last().getMethod());
        // A GET arrives with an empty body and not null, which lets the String constructor accept
        // it.
        assertEquals(body, new String(last().getBody()));
    }

    /**
     * Turns the listener callback into one string, either "code body" on a response or the error
     * message, and waits at most 10 seconds for it.
     */
    private static String await(AsyncCall call) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        call.call(new GMHttpsClient.Listener() {
            public void onResponse(GMHttpsResponse response) {
                result.complete(response.getCode() + " " + new String(response.getBody()));
            }

            public void onResponseError(String errMsg) {
                result.complete(errMsg);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void blockingCallsReachTheHandlerAndGetItsAnswer() throws Exception {
        answer = new GMHttpsResponse(200, "pong".getBytes());
        GMHttpsResponse response = client.get(url + "/get?q=1");
        assertEquals(200, response.getCode());
        assertEquals("pong", new String(response.getBody()));
        // The handler sees the path and query without scheme or host.
        assertLast("/get?q=1", GMHttpsMethod.GET, "");
        assertEquals("pong", new String(client.post(url + "/post", "ping").getBody()));
        assertLast("/post", GMHttpsMethod.POST, "ping");
        // A String body, a byte array and a whole GMHttpsRequest all reach the handler the same
        // way.
        assertEquals("pong", new String(client.post(url + "/post", "bytes".getBytes()).getBody()));
        assertLast("/post", GMHttpsMethod.POST, "bytes");
        assertEquals("pong", new String(client.request(new GMHttpsRequest(null, url + "/post", GMHttpsMethod.POST, "req".getBytes())).getBody()));
        assertLast("/post", GMHttpsMethod.POST, "req");
    }

    @Test
    void answersArriveWholeAndOnly200CarriesABody() throws Exception {
        // An empty 200 body arrives as a zero-length array, while a 201 answer with a body arrives
        // with a null body.
        answer = new GMHttpsResponse(200, new byte[0]);
        assertArrayEquals(new byte[0], client.get(url + "/get").getBody());
        answer = new GMHttpsResponse(201, "created".getBytes());
        GMHttpsResponse response = client.post(url + "/post", "x");
        assertEquals(201, response.getCode());
        assertNull(response.getBody());
    }

    @Test
    void anotherMethodGets405AndOnRequestError() throws Exception {
        // A GET on the POST-only context never reaches onRequest; the server answers 405 with no
        // body and reports the mismatch through onRequestError.
        int before = received.size();
        GMHttpsResponse response = client.get(url + "/post");
        assertEquals(405, response.getCode());
        assertNull(response.getBody());
        assertEquals("/post method want: POST, but request is: GET", errors.get(errors.size() - 1));
        assertEquals(before, received.size());
    }

    @Test
    void asyncCallsReachTheListener() throws Exception {
        answer = new GMHttpsResponse(200, "pong".getBytes());
        assertEquals("200 pong", await(listener -> client.asyncGet(url + "/get", listener)));
        assertEquals("200 pong", await(listener -> client.asyncPost(url + "/post", "ping", listener)));
        assertLast("/post", GMHttpsMethod.POST, "ping");
        // An asynchronous answer that is not 200, whether a routing 405 or a handler's 500, goes
        // to onResponseError as "response code: N" and not to onResponse.
        assertEquals("response code: 405", await(listener -> client.asyncPost(url + "/get", "ping".getBytes(), listener)));
        answer = new GMHttpsResponse(500, "failed".getBytes());
        assertEquals("response code: 500", await(listener -> client.asyncGet(url + "/get", listener)));
    }

    @Test
    void clientAuthNeedsAClientTheServerTrusts() throws Exception {
        answer = new GMHttpsResponse(200, "pong".getBytes());
        // A separate server is started because the shared one cannot be stopped; this one requires
        // a client certificate trusted by client-ec.p12. The shared client has no key and is
        // refused, while a client holding the client-ec key is answered.
        String authUrl = startServer("server-ec.p12", store("client-ec.p12"), true, GMSSL, handler);
        assertThrows(GMHttpsException.class, () -> client.get(authUrl + "/get"));
        GMHttpsClient withKey = new GMHttpsClient(store("client-ec.p12"), PASS.toCharArray(), store("server-ec.p12"));
        assertEquals("pong", new String(withKey.get(authUrl + "/get").getBody()));
    }

    @Test
    void protocolClientTrustsThePlatformDefaultTrustStore() throws Exception {
        answer = new GMHttpsResponse(200, "pong".getBytes());
        String rsaUrl = startServer("server-rsa.p12", null, false, ProvProtocol.TLSV12.getValue(), handler);
        withDefaultTrust("server-ec.p12", () -> {
            // The protocol-only constructor takes its trust from the javax.net.ssl properties,
            // here pointed at server-ec.p12. It accepts the EC server and refuses the RSA TLSv1.2
            // server.
            GMHttpsClient trusting = new GMHttpsClient(GMSSL);
            assertEquals("pong", new String(trusting.get(url + "/get").getBody()));
            assertThrows(GMHttpsException.class, () -> trusting.get(rsaUrl + "/get"));
        });
    }
}
