/*
 * Tests ProvHttpClient and ProvHttpsClient against live peers. The peers are a JDK HttpServer for
 * plain HTTP and two GMHttpsServer instances started once for the class: an EC server on GMSSLv1.1
 * and an RSA server on TLSv1.2. The tests check each verb's answer, the protocol and trust store a
 * CA-certificate constructor picks, and the error code of each failure. A child JVM checks that a
 * CA-certificate client works when nothing has loaded ProvContext before it.
 */
package com.ralvalor.jprov.http;

import com.ralvalor.jprov.TestMaterial;
import com.ralvalor.jprov.http.bean.ProvHttpClientConfig;
import com.ralvalor.jprov.http.bean.ProvHttpRequest;
import com.ralvalor.jprov.http.bean.ProvHttpResponse;
import com.ralvalor.jprov.http.bean.ProvHttpsClientConfig;
import com.ralvalor.jprov.http.bean.ProvProtocol;
import com.ralvalor.jprov.http.exception.ProvHttpErrorCode;
import com.ralvalor.jprov.http.exception.ProvHttpException;
import com.ralvalor.jprov.https.GMHttpsRequest;
import com.ralvalor.jprov.https.GMHttpsResponse;
import com.ralvalor.jprov.https.GMHttpsServer;
import com.ralvalor.jprov.https.GMHttpsUtils;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import static com.ralvalor.jprov.TestMaterial.cert;
import static com.ralvalor.jprov.TestMaterial.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProvHttpClientTest {
    // Answers 200 with the request method and body.
    private static final GMHttpsServer.Handler echo = new GMHttpsServer.Handler() {
        public GMHttpsResponse onRequest(GMHttpsRequest request) {
            // The expected GET answers end in an empty string after the space, so the server must
            // hand the handler an empty body for GET rather than null, which this String
            // constructor could not take.
            return new GMHttpsResponse(200, (request.getMethod() + " " + new String(request.getBody())).getBytes());
        }

        public void onRequestError(String errMsg) {
        }
    };
    private static String ecUrl;
    private static String rsaUrl;

    /** Reads the config that a ProvHttpsClient constructor chose. */
    static class Probe extends ProvHttpsClient {
        Probe(X509Certificate[] caCerts, boolean isByYunHsm) throws ProvHttpException {
            super(caCerts, isByYunHsm);
        }

        ProvHttpsClientConfig config() {
            return (ProvHttpsClientConfig) httpClientConfig;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Each server takes its own free port and runs until the JVM ends, so all tests share both
        // servers.
        ecUrl = startServer("server-ec.p12", null, false, ProvProtocol.GMSSLv11.getValue(), echo);
        rsaUrl = startServer("server-rsa.p12", null, false, ProvProtocol.TLSV12.getValue(), echo);
    }

    private static void assertAnswer(int code, String body, ProvHttpResponse response) {
        assertEquals(code, response.getStatusCode());
        assertEquals(body, response.getBody());
    }

    private static void assertFails(ProvHttpErrorCode code, TestMaterial.Body call) {
        assertEquals(code, assertThrows(ProvHttpException.class, call::run).getErrorCode());
    }

    @Test
    void plainClientSendsEachVerbAndGetsThePeersAnswer() throws Exception {
        // Port 0 lets the system choose the port. The peer echoes the method and body and answers
        // 404 for /missing, so the test can see an error status come back as a response and not as
        // an exception.
        HttpServer peer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        peer.createContext("/", exchange -> {
            byte[] answer = (exchange.getRequestMethod() + " " + new String(GMHttpsUtils.readBytes(exchange.getRequestBody()))).getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            GMHttpsUtils.writeBytes(exchange.getResponseBody(), answer);
        });
        peer.start();
        try {
            String url = "http://localhost:" + peer.getAddress().getPort();
            ProvHttpClient client = new ProvHttpClient();
            // GET and DELETE send no body, so their echoes end with the space.
            assertAnswer(200, "GET ", client.get(new ProvHttpRequest(url + "/a")));
            assertAnswer(200, "POST posted", client.post(new ProvHttpRequest(url + "/a", "posted")));
            assertAnswer(200, "PUT put", client.put(new ProvHttpRequest(url + "/a", "put")));
            assertAnswer(200, "DELETE ", client.delete(new ProvHttpRequest(url + "/a")));
            // A 404 still returns a ProvHttpResponse, whose body is read from the error stream.
            assertAnswer(404, "GET ", client.get(new ProvHttpRequest(url + "/missing")));
        } finally {
            peer.stop(0);
        }
    }

    @Test
    void httpsClientFromCaCertsTakesItsBranchAndIsAnswered() throws Exception {
        ProvHttpsClient ec = new ProvHttpsClient(cert("server-ec.p12"));
        assertAnswer(200, "GET ", ec.get(new ProvHttpRequest(ecUrl + "/get")));
        assertAnswer(200, "POST ec", ec.post(new ProvHttpRequest(ecUrl + "/post", "ec")));
        // The server routes only GET on /get and POST on /post, so PUT and DELETE come back as 405
        // statuses and not as exceptions.
        assertEquals(405, ec.put(new ProvHttpRequest(ecUrl + "/post", "ec")).getStatusCode());
        assertEquals(405, ec.delete(new ProvHttpRequest(ecUrl + "/get")).getStatusCode());

        // The RSA certificate with isByYunHsm false gives TLSv1.2 and a JKS trust store. The EC
        // certificate with true gives GMSSLv1.1 and a trust store from the XDJA provider.
        Probe rsa = new Probe(new X509Certificate[]{cert("server-rsa.p12")}, false);
        assertEquals("TLSv1.2", rsa.config().getSslProtocol());
        assertEquals("JKS", rsa.config().getTrustStore().getType());
        assertAnswer(200, "POST rsa", rsa.post(new ProvHttpRequest(rsaUrl + "/post", "rsa")));
        Probe gm = new Probe(new X509Certificate[]{cert("server-ec.p12")}, true);
        assertEquals("GMSSLv1.1", gm.config().getSslProtocol());
        assertEquals("XDJA", gm.config().getTrustStore().getProvider().getName());
        assertAnswer(200, "GET ", gm.get(new ProvHttpRequest(ecUrl + "/get")));
    }

    @Test
    void serverOutsideTheTrustIsRefused() throws Exception {
        // A client that trusts only the RSA certificate fails its handshake with the EC server,
        // which is reported as CONNECT_ERROR.
        assertFails(ProvHttpErrorCode.CONNECT_ERROR, () -> new ProvHttpsClient(cert("server-rsa.p12")).get(new ProvHttpRequest(ecUrl + "/get")));
        // The no-argument client has no trust store of its own: the JDK's default trust refuses it.
        assertFails(ProvHttpErrorCode.CONNECT_ERROR, () -> new ProvHttpsClient().get(new ProvHttpRequest(ecUrl + "/get")));
    }

    @Test
    void configIsCheckedBeforeAnyConnection() throws Exception {
        // The three configs are a plain base config that is not HTTPS, an HTTPS config with SSL
        // left disabled, and one with SSL enabled but no protocol. Each verb on each config must
        // fail with HTTPS_CONFIG_ERROR.
        ProvHttpsClientConfig disabled = new ProvHttpsClientConfig();
        disabled.setSslProtocol(ProvProtocol.GMSSLv11.getValue());
        ProvHttpsClientConfig noProtocol = new ProvHttpsClientConfig();
        noProtocol.setSslEnabled(true);
        ProvHttpRequest request = new ProvHttpRequest(ecUrl + "/get");
        for (ProvHttpClientConfig config : new ProvHttpClientConfig[]{new ProvHttpClientConfig(), disabled, noProtocol}) {
            ProvHttpsClient client = new ProvHttpsClient(config);
            assertFails(ProvHttpErrorCode.HTTPS_CONFIG_ERROR, () -> client.get(request));
            assertFails(ProvHttpErrorCode.HTTPS_CONFIG_ERROR, () -> client.post(request));
            assertFails(ProvHttpErrorCode.HTTPS_CONFIG_ERROR, () -> client.put(request));
            assertFails(ProvHttpErrorCode.HTTPS_CONFIG_ERROR, () -> client.delete(request));
        }
        // A protocol name passes the config check but fails when the SSL context is built, which
        // gives SSL_CONTEXT_ERROR.
        ProvHttpsClientConfig unknownProtocol = new ProvHttpsClientConfig();
        unknownProtocol.setSslEnabled(true);
        unknownProtocol.setSslProtocol("SSLv9");
        assertFails(ProvHttpErrorCode.SSL_CONTEXT_ERROR, () -> new ProvHttpsClient(unknownProtocol).get(request));
    }

    @Test
    void caCertClientFindsXdjaAsTheFirstCallOfAFreshJvm() throws Exception {
        // Starts a child JVM on the same java binary and class path, running the main method below
        // with its output shown in this test's log. An uncaught exception there exits with a
        // non-zero code, which fails the assertion.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ProvHttpClientTest.class.getName())
                .inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    /** The fresh JVM: nothing touches ProvContext before the ProvHttpsClient constructor. */
    public static void main(String[] args) throws Exception {
        // The certificate comes from CertificateFactory and not from ProvContext, so ProvContext
        // is first loaded by the client's own class.
        new ProvHttpsClient((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(ProvHttpClientTest.class.getResourceAsStream("/server-ec.pem")));
    }
}
