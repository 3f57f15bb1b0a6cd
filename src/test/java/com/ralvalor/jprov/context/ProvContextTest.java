/*
 * Unit tests of ProvContext's static helpers, run against the shipped key material. They cover
 * loading stores by file path or class path name, merging two stores into one, and building trust
 * stores from a PEM file, from a store or from the javax.net.ssl system properties. They also
 * build client and server SSL contexts that handshake over a loopback socket, and check the
 * trust-all manager's argument rules. Each test that sets system properties does so inside
 * withDefaultTrust or its own finally block, so no trust setting carries over into the next test.
 */
package com.ralvalor.jprov.context;

import org.junit.jupiter.api.Test;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import static com.ralvalor.jprov.TestMaterial.PASS;
import static com.ralvalor.jprov.TestMaterial.cert;
import static com.ralvalor.jprov.TestMaterial.path;
import static com.ralvalor.jprov.TestMaterial.store;
import static com.ralvalor.jprov.TestMaterial.withDefaultTrust;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProvContextTest {

    @Test
    void getStoreLoadsAnyTypeFromAFileOrTheClassPath() throws Exception {
        // The store is loaded here by absolute file path, while cert() loads the same store by
        // bare class path name, so the equality covers both lookups.
        assertEquals(cert("server-ec.p12"), ProvContext.getStore(path("server-ec.p12"), "PKCS12", null, PASS).getCertificate("server"));
        // A PEM trust store is saved to a temporary BKS file and read back with the XDJA provider
        // named. This checks that the named provider is used and that the certificate survives the
        // round trip.
        KeyStore bks = ProvContext.getTrustStore("server-ec.pem", "PEM", null, null);
        Path file = Files.createTempFile("trust", ".bks");
        try (OutputStream out = Files.newOutputStream(file)) {
            bks.store(out, PASS.toCharArray());
        }
        KeyStore loaded = ProvContext.getStore(file.toString(), "BKS", "XDJA", PASS);
        assertEquals("XDJA", loaded.getProvider().getName());
        // The alias is taken from the saved store, since getTrustStore chose it rather than the
        // test.
        assertEquals(cert("server-ec.p12"), loaded.getCertificate(bks.aliases().nextElement()));
        assertThrows(FileNotFoundException.class, () -> ProvContext.getStore("missing.p12", "PKCS12", null, PASS));
        // assertThrows also passes on a subclass, so this wrong-password check accepts any
        // IOException.
        assertThrows(IOException.class, () -> ProvContext.getStore("server-ec.p12", "PKCS12", null, "wrong"));
    }

    @Test
    void getKeystoreMergesADoubleCertificate() throws Exception {
        // Paths and passwords are both split on ';' and paired in order: server-ec.p12 opens with
        // PASS and enc-ec.p12 with 654321. The merged store keeps the first store's alias server
        // and holds the second store's key under server-enc.
        KeyStore merged = ProvContext.getKeystore("server-ec.p12;enc-ec.p12", "PKCS12", null, PASS + ";654321");
        assertEquals(Arrays.asList("server", "server-enc"), sorted(merged));
        KeyStore enc = ProvContext.getStore("enc-ec.p12", "PKCS12", null, "654321");
        // Equal encoded bytes show that the enc key reached the merged store unchanged and still
        // opens with its own password.
        assertArrayEquals(enc.getKey("server", "654321".toCharArray()).getEncoded(),
                merged.getKey("server-enc", "654321".toCharArray()).getEncoded());
        assertEquals(cert("server-ec.p12"), merged.getCertificate("server"));
        // One path loads one store; a pass that does not split in two takes the whole path as one.
        assertEquals(Collections.singletonList("server"), sorted(ProvContext.getKeystore("server-ec.p12", "PKCS12", null, PASS)));
        assertThrows(FileNotFoundException.class, () -> ProvContext.getKeystore("server-ec.p12;enc-ec.p12", "PKCS12", null, PASS));
    }

    /**
     * Sorting makes the alias assertions independent of the store's enumeration order.
     */
    private static List<String> sorted(KeyStore store) throws Exception {
        List<String> aliases = Collections.list(store.aliases());
        Collections.sort(aliases);
        return aliases;
    }

    @Test
    void getTrustStoreFromAPemFileAStoreOrTheSystemProperties() throws Exception {
        KeyStore fromPem = ProvContext.getTrustStore("server-ec.pem", "PEM", null, null);
        // A PEM input always comes back as a BKS store, so the alias is found by certificate and
        // not by name.
        assertEquals("BKS", fromPem.getType());
        assertTrue(fromPem.getCertificateAlias(cert("server-ec.p12")) != null);
        // A PKCS12 store given with its password is loaded as it is and keeps its alias client.
        assertEquals(cert("client-ec.p12"), ProvContext.getTrustStore("client-ec.p12", "PKCS12", null, PASS).getCertificate("client"));
        withDefaultTrust("server-ec.p12", () -> {
            // withDefaultTrust sets only the path and the password, so the type must be set here
            // for a PKCS12 file. Clearing it in finally keeps later tests on the default type.
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            try {
                // With all four arguments null, getTrustStore falls back to the javax.net.ssl
                // trustStore, trustStorePassword and trustStoreType properties.
                assertEquals(cert("server-ec.p12"), ProvContext.getTrustStore(null, null, null, null).getCertificate("server"));
            } finally {
                System.clearProperty("javax.net.ssl.trustStoreType");
            }
        });
    }

    @Test
    void contextsFromManagersHandshakeWithEachOther() throws Exception {
        // The server context gets its key managers from the XDJAJSSE PKIX factory, and the client
        // trusts only the PEM certificate; both ask for GMSSLv1.1.
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX", "XDJAJSSE");
        keys.init(store("server-ec.p12"), PASS.toCharArray());
        ProvContext server = ProvContext.getServerInstance(keys.getKeyManagers(), null, "GMSSLv1.1");
        ProvContext client = ProvContext.getClientInstance(PASS.toCharArray(), ProvContext.getTrustStore("server-ec.pem", "PEM", null, null), "GMSSLv1.1");
        // Port 0 takes a free port and the backlog of 1 is enough for the single client.
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The accept and the server-side handshake run on another thread, because each side's
            // startHandshake blocks until the peer answers.
            CompletableFuture<String> accepted = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket socket = (SSLSocket) listener.accept()) {
                    socket.startHandshake();
                    return socket.getSession().getProtocol();
                } catch (IOException e) {
                    // Returning the exception text instead of throwing makes a server failure show
                    // up as the assertion's actual value.
                    return e.toString();
                }
            });
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("localhost", listener.getLocalPort())) {
                socket.startHandshake();
            }
            // The accepted session reports TLSv1.2 even though GMSSLv1.1 was requested; the 10
            // second bound keeps a stalled handshake from hanging the test.
            assertEquals("TLSv1.2", accepted.get(10, TimeUnit.SECONDS));
        }
        // An unknown protocol name fails with ProvException from both the trust-manager client
        // factory and the key-store server factory.
        assertThrows(ProvException.class, () -> ProvContext.getClientInstance(new TrustManager[0], "SSLv9"));
        assertThrows(ProvException.class, () -> ProvContext.getServerInstance(store("server-ec.p12"), PASS.toCharArray(), null, "SSLv9"));
    }

    @Test
    void trustAllManagerDelegatesToTheDefaultTrust() throws Exception {
        X509Certificate[] trusted = {cert("server-ec.p12")};
        withDefaultTrust("server-ec.p12", () -> {
            X509TrustManager manager = (X509TrustManager) ProvContext.getTrustAllManager();
            // The server check goes through a handshake in GMHttpsTest; the client check is here.
            manager.checkClientTrusted(trusted, "EC");
            assertThrows(CertificateException.class, () -> manager.checkClientTrusted(new X509Certificate[]{cert("server-rsa.p12")}, "RSA"));
            // Each row holds a null chain, an empty chain, a null auth type or an empty auth type,
            // and each must raise IllegalArgumentException from both checks.
            Object[][] rejected = {{null, "EC"}, {new X509Certificate[0], "EC"}, {trusted, null}, {trusted, ""}};
            for (Object[] arguments : rejected) {
                // The casts give the lambdas typed arguments for the two check methods.
                X509Certificate[] chain = (X509Certificate[]) arguments[0];
                String authType = (String) arguments[1];
                assertThrows(IllegalArgumentException.class, () -> manager.checkServerTrusted(chain, authType));
                assertThrows(IllegalArgumentException.class, () -> manager.checkClientTrusted(chain, authType));
            }
        });
    }
}
