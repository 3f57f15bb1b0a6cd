package com.ralvalor.jprov;

import com.ralvalor.jprov.context.ProvContext;
import com.ralvalor.jprov.https.GMHttpsMethod;
import com.ralvalor.jprov.https.GMHttpsServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * The shipped key material (src/test/resources) and local GM HTTPS servers for the tests.
 */
public final class TestMaterial {
    public static final String PASS = "123456";

    public interface Body {
        void run() throws Exception;
    }

    public static KeyStore store(String name) throws IOException {
        return ProvContext.getStore(name, "PKCS12", null, PASS);
    }

    /** The certificate of a shipped server (alias server) or client (alias client) store. */
    public static X509Certificate cert(String name) throws Exception {
        return (X509Certificate) store(name).getCertificate(name.startsWith("client") ? "client" : "server");
    }

    public static String path(String name) throws Exception {
        return Paths.get(TestMaterial.class.getResource("/" + name).toURI()).toString();
    }

    /**
     * Starts a server from a shipped store with the handler on /get (GET) and /post (POST), on a
     * free port of its own since a GMHttpsServer can't be stopped, and returns its base URL.
     */
    public static String startServer(String store, KeyStore clientStore, boolean clientAuth, String protocol,
                                     GMHttpsServer.Handler handler) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GMHttpsServer.startHttpsServer(store(store), PASS.toCharArray(), clientStore, clientAuth, new GMHttpsServer.Context[]{
                new GMHttpsServer.Context("/get", GMHttpsMethod.GET, handler),
                new GMHttpsServer.Context("/post", GMHttpsMethod.POST, handler)}, "localhost", port, protocol);
        return "https://localhost:" + port;
    }

    /** Runs the body with the platform default trust store pointed at a shipped store. */
    public static void withDefaultTrust(String store, Body body) throws Exception {
        System.setProperty("javax.net.ssl.trustStore", path(store));
        System.setProperty("javax.net.ssl.trustStorePassword", PASS);
        try {
            body.run();
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
