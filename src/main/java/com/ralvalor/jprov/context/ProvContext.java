/*
 * Builds an SSLContext from the XDJAJSSE provider and exposes its socket factories, after a static
 * block registers the XDJA and XDJAJSSE providers. Static factory methods take either key and
 * trust stores, which become PKIX key and trust managers from XDJAJSSE, or ready-made manager
 * arrays; both routes end in the constructor that creates and initialises the context. The other
 * static helpers load KeyStore objects from resources: a single store, a signing store merged with
 * an encryption store, or a trust store built from certificate files. Instances hold only the
 * initialised context, set once in the constructor.
 */
package com.ralvalor.jprov.context;

import com.ralvalor.jce.base.provider.XdjaProvider;
import com.ralvalor.jce.base.provider.config.XdjaSecurity;
import com.ralvalor.jce.base.util.CertPathUtils;
import com.ralvalor.jce.base.util.FileUtils;
import com.ralvalor.jce.base.util.KeyStoreUtils;
import com.ralvalor.jce.logger.Logger;
import com.ralvalor.jce.logger.LoggerFactory;
import com.ralvalor.jprov.constant.ProvConstant;
import com.ralvalor.jsse.provider.XdjaJsseProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ProvContext {
    private static final Logger logger;
    private SSLContext sslContext;


    static {
        // add provider
        if (Security.getProvider("XDJA") == null) {
            XdjaSecurity.addFirstProvider(new XdjaProvider());
        }
        if (Security.getProvider("XDJAJSSE") == null) {
            Security.addProvider(new XdjaJsseProvider());
        }
        // Assigned after provider registration, before any static helper that logs can run.
        logger = LoggerFactory.getLogger(ProvContext.class.getName());
    }

    /**
     * Wraps the JVM default X509 trust manager: every check is delegated to it, so a chain it
     * rejects still raises CertificateException, and the wrapper adds only an argument check and a
     * log line naming the leaf subject.
     */
    public static TrustManager getTrustAllManager() {
        // The delegate is looked up once, when the manager is built, not on each check.
        final X509TrustManager delegate = getDefaultTrustManager();
        return new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return delegate.getAcceptedIssuers();
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // A null or empty chain or auth type fails with IllegalArgumentException before
                // the delegate is consulted; the subject is logged only after the delegate
                // accepts, since a rejection throws first.
                if (chain != null && chain.length >= 1 && authType != null && authType.length() >= 1) {
                    delegate.checkServerTrusted(chain, authType);
                    // chain[0] is the peer's own certificate, the first in the chain.
                    String subject = chain[0].getSubjectX500Principal().getName();
                    logger.info("Trusted server certificate chain for: " + subject);
                } else {
                    throw new IllegalArgumentException();
                }
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Same rules as the server check, applied to a client chain.
                if (chain != null && chain.length >= 1 && authType != null && authType.length() >= 1) {
                    delegate.checkClientTrusted(chain, authType);
                    String subject = chain[0].getSubjectX500Principal().getName();
                    logger.info("Trusted client certificate chain for: " + subject);
                } else {
                    throw new IllegalArgumentException();
                }
            }
        };
    }

    /**
     * Returns the first X509TrustManager the default factory offers; failing to create or
     * initialise the factory, or finding no such manager, ends in IllegalStateException.
     */
    private static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The cast selects the init(KeyStore) overload, and a null store makes the factory use
            // the JVM's default trust material.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalStateException("default trust manager unavailable", e);
        }
        throw new IllegalStateException("default trust manager unavailable");
    }

    /**
     * Client context whose trust checks go through getTrustAllManager and which is given no key
     * managers.
     */
    public static ProvContext getClientInstance(String protocol) throws ProvException {
        return getClientInstance(new TrustManager[]{getTrustAllManager()}, protocol);
    }

    /**
     * With a null key store getKeyManagers returns null, so only trust managers are built.
     */
    public static ProvContext getClientInstance(char[] password, KeyStore trustStore, String protocol) throws ProvException {
        return new ProvContext(null, password, trustStore, protocol);
    }

    /**
     * Supplies both key and trust stores, so the client can present its own certificate.
     */
    public static ProvContext getClientInstance(KeyStore keyStore, char[] password, KeyStore trustStore, String protocol) throws ProvException {
        return new ProvContext(keyStore, password, trustStore, protocol);
    }

    /**
     * Key managers are null; the supplied trust managers are used as given.
     */
    public static ProvContext getClientInstance(TrustManager[] trustManagers, String protocol) throws ProvException {
        return new ProvContext(null, trustManagers, protocol);
    }



    /**
     * Built exactly like the key-store client overload; client and server use differ only in which
     * socket factory the caller takes afterwards.
     */
    public static ProvContext getServerInstance(KeyStore serverStore, char[] password, KeyStore trustStore, String protocol) throws ProvException {
        return new ProvContext(serverStore, password, trustStore, protocol);
    }

    public static ProvContext getServerInstance(KeyManager[] keyManagers, TrustManager[] trustManagers, String protocol) throws ProvException {
        return new ProvContext(keyManagers, trustManagers, protocol);
    }

    /**
     * Returns null unless a key store is given and the password is non-empty; otherwise builds
     * PKIX key managers from XDJAJSSE. Lookup and key-recovery failures, such as a wrong password,
     * become ProvException.
     */
    private static KeyManager[] getKeyManagers(KeyStore keyStore, char[] password) throws ProvException{
        KeyManager[] keyManagers = null;
        try{
            // When a key store is given the password must be non-null, since its length is read.
            if (keyStore != null && password.length > 0) {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(ProvConstant.KEY_MANAGER_FACTORY_NAME, "XDJAJSSE");
                keyManagerFactory.init(keyStore, password);
                keyManagers = keyManagerFactory.getKeyManagers();
            }
        } catch (NoSuchProviderException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException e) {
           throw new ProvException("ProvContext get key managers exception", e);
        }
        return  keyManagers;
    }

    /**
     * A null trust store yields null; otherwise PKIX trust managers from XDJAJSSE are built over
     * the given store.
     */
    private static TrustManager[] getTrustManagers(KeyStore trustStore) throws ProvException{
        TrustManager[] trustManagers = null;
        try{
            if (trustStore != null) {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(ProvConstant.KEY_MANAGER_FACTORY_NAME,  "XDJAJSSE");
                trustManagerFactory.init(trustStore);
                trustManagers = trustManagerFactory.getTrustManagers();
            }
        } catch (NoSuchProviderException | NoSuchAlgorithmException | KeyStoreException e) {
            throw new ProvException("ProvContext get trust managers exception", e);
        }
        return trustManagers;
    }

    /**
     * Both manager arrays are built before the context, so a key or trust failure is reported
     * before the protocol lookup.
     */
    private ProvContext(KeyStore keyStore, char[] password, KeyStore trustStore, String protocol) throws ProvException {
        this(getKeyManagers(keyStore, password), getTrustManagers(trustStore), protocol);
    }

    private ProvContext(KeyManager[] keyManagers, TrustManager[] trustManagers, String protocol) throws ProvException {
        try{
            this.sslContext = SSLContext.getInstance(protocol,  "XDJAJSSE");
            // A protocol XDJAJSSE does not offer raises NoSuchAlgorithmException, wrapped as
            // ProvException; the null third argument leaves the SecureRandom choice to the
            // provider.
            this.sslContext.init(keyManagers, trustManagers, null);
        } catch (KeyManagementException | NoSuchProviderException | NoSuchAlgorithmException e) {
          throw new ProvException("ProvContext new instance exception", e);
        }
    }

    public SSLSocketFactory getSocketFactory() {
        return this.sslContext.getSocketFactory();
    }

    public SSLServerSocketFactory getServerSocketFactory() {
        return this.sslContext.getServerSocketFactory();
    }
    
    /**
     * Returns the context itself rather than a copy, so callers share it with the socket factories
     * above.
     */
    public SSLContext getSslContext() {
        return this.sslContext;
    }

    /**
     * 根据软件证书pfx文件转换成 keyStore
     * @param path trustStore or keyStore path, if trustStore path is null, will get path from system properties
     * @param type trustStore or keyStore type
     * @param provider trustStore or keyStore provider
     * @param pass password for the kt file
     * @return key store
     * @throws IOException
     */
    public static KeyStore getKeystore(String path, String type, String provider, String pass) throws IOException {
        logger.debug("get key store path {}, type {}, provider {}", path, type, provider);
        // Dual-certificate mode needs both path and pass to split into exactly two parts; for
        // example path a.pfx;b.pfx with pass p1;p2 loads a.pfx with p1 as the signing store and
        // b.pfx with p2 as the encryption store. Input like a;b;c splits into three, and a; into
        // one because the trailing empty part is dropped, so either goes whole to getStore as one
        // path.
        if (path.contains(ProvConstant.DOUBLE_CERTIFICATE_SEPARATOR) && (path.split(ProvConstant.DOUBLE_CERTIFICATE_SEPARATOR).length == 2)
                && pass.contains(ProvConstant.DOUBLE_CERTIFICATE_SEPARATOR) && (pass.split(ProvConstant.DOUBLE_CERTIFICATE_SEPARATOR).length == 2)) {
            String[] keys = path.split(ProvConstant.DOUBLE_CERTIFICATE_SEPARATOR);
            String[] passes = pass.split(ProvConstant.DOUBLE_CERTIFICATE_SEPARATOR);
            String sign = keys[0];
            String enc = keys[1];
            String signPass = passes[0];
            String encPass = passes[1];
            logger.debug("use double certificate keystore, sign is: " + sign);
            logger.debug("use double certificate keystore, enc is: " + enc);
            // 分别获取需要合并的两个密钥库对象
            KeyStore signKeyStore = getStore(sign, type, provider, signPass);
            KeyStore encKeyStore = getStore(enc, type, provider, encPass);
            Enumeration<String> aliases = null;
            try {
                // 获取加密证书别名
                aliases = encKeyStore.aliases();
                // Only key entries are copied; certificate-only entries of the encryption store
                // are left out.
                while (aliases.hasMoreElements()) {
                    // Each copied alias gets the suffix -enc, so alias user becomes user-enc and
                    // cannot overwrite a signing entry named user.
                    String alias = aliases.nextElement();
                    if (encKeyStore.isKeyEntry(alias)) {
                        // Keys are read with, and re-stored under, the encryption password, so the
                        // merged store holds entries under two different passwords.
                        Key key = encKeyStore.getKey(alias, encPass.toCharArray());// 获取私钥
                        Certificate[] certificateChain = encKeyStore.getCertificateChain(alias);// 获取证书链
                        // 重新生成别名，并将加密密钥库中的条目转入签名密钥库
                        signKeyStore.setKeyEntry(alias + "-enc", key, encPass.toCharArray(), certificateChain);
                    }
                }
            } catch (Exception e) {
                // Any failure in the merge, including a wrong encryption password, is reported as
                // IOException.
                throw new IOException("merge keystore aliases error", e);
            }
            // The signing store is changed in place and returned as the merged store.
            return signKeyStore;
        } else {
            return getStore(path, type, provider, pass);
        }
    }

    /**
     * 根据证书链证书（bks或pem格式）转换成 trust keyStore
     * @param path trustStore or keyStore path, if trustStore path is null, will get path from system properties
     * @param type trustStore or keyStore type
     * @param provider trustStore or keyStore provider
     * @param pass password for the kt file
     * @return bks trust store
     * @throws IOException
     */
    public static KeyStore getTrustStore(String path, String type, String provider, String pass) throws IOException {
        logger.debug("get trust store path {}, type {}, provider {}", path, type, provider);
        KeyStore trustStore = null;
        // Each null argument falls back to the matching standard javax.net.ssl trust store system
        // property, which stays null if that property is unset.
        if (path == null) {
            path = System.getProperty("javax.net.ssl.trustStore");
        }
        if (pass == null) {
            pass = System.getProperty("javax.net.ssl.trustStorePassword");
        }
        if (type == null) {
            type = System.getProperty("javax.net.ssl.trustStoreType");
        }
        if (provider == null) {
            provider = System.getProperty("javax.net.ssl.trustStoreProvider");
        }

        //增加SM2构建TrustStore公钥证书文件类型的支持
        if(CertPathUtils.checkSupportType(type)){
            // Certificate-file types are read from the resource as a list of X509 certificates and
            // turned into a trust store by KeyStoreUtils; pass is not used on this branch.
            try (InputStream in = FileUtils.getResourceAsStream(path)) {
                List<X509Certificate> list = CertPathUtils.readCertificatesFromInputStream(in);
                trustStore = KeyStoreUtils.generateGMSSLTrustStoreWithBKS(list);
            } catch (Exception e) {
                // Logs where the read was attempted before the failure is wrapped as IOException.
                logger.error("type: {}, provider: {}, path: {}", type, provider, path);
                throw new IOException("read certificate from cert path error", e);
            }
        } else {
            // Any other type is loaded as an ordinary key store file.
            trustStore = getStore(path, type, provider, pass);
        }
        return trustStore;
    }

    /**
     * 通过密钥库文件和密码等相关信息获取密钥库对象 即 KeyStore 对象
     * @param path 存放密钥库文件的路径
     * @param type 密钥库对象的类型 例如 PKCS12,JKS,BKS 等
     * @param provider 密钥库提供方
     * @param pass 密钥库密码
     * @return KeyStore 密钥库对象
     * @throws IOException 捕获 IOException 异常
     */
    public static KeyStore getStore(String path, String type, String provider, String pass) throws IOException {
        KeyStore  ks = null;
        InputStream in = null;
        try {
            // A null provider lets KeyStore choose among the registered providers by priority; a
            // named provider that is missing raises NoSuchProviderException, wrapped below as
            // IOException.
            if (provider == null) {
                ks = KeyStore.getInstance(type);
            } else {
                ks = KeyStore.getInstance(type, provider);
            }
            in = FileUtils.getResourceAsStream(path);
            char[] storePass = null;
            // A null or empty password loads the store with a null password rather than an empty
            // char array.
            if (pass != null && !"".equals(pass)) {
                storePass = pass.toCharArray();
            }
            ks.load(in, storePass);
        } catch (FileNotFoundException fnfe) {
            logger.error("jsse.keystore_load_failed {} {} {}", type, path, fnfe.getMessage(), fnfe);
            throw fnfe;
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception ex) {
            // Other checked failures, such as an unknown store type or unreadable certificates,
            // are logged and wrapped as IOException.
            logger.error("jsse.keystore_load_failed {} {} {}", type, path, ex.getMessage(), ex);
            throw new IOException(ex);
        } finally {
            // The stream is closed on every path, and a close failure is ignored so it cannot
            // replace the load result or its exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {

                }
            }
        }
        return ks;
    }
    
}
