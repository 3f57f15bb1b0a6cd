/*
 * HTTPS variant of ProvHttpClient that puts a ProvHttpsClientConfig in the inherited
 * httpClientConfig and checks it before every request. Constructors either set only SSL and a
 * protocol, take a caller's config as it is, or build an in-memory trust store from CA
 * certificates, choosing store type and protocol from the first certificate's signature algorithm.
 * Each verb runs checkConfig and then the parent's verb, so a config that is not HTTPS, has SSL
 * off or lacks a protocol fails before connect is reached.
 */
package com.ralvalor.jprov.http;

import com.ralvalor.jce.logger.Logger;
import com.ralvalor.jce.logger.LoggerFactory;
import com.ralvalor.jprov.http.bean.ProvHttpClientConfig;
import com.ralvalor.jprov.http.bean.ProvHttpRequest;
import com.ralvalor.jprov.http.bean.ProvHttpResponse;
import com.ralvalor.jprov.http.bean.ProvHttpsClientConfig;
import com.ralvalor.jprov.http.bean.ProvProtocol;
import com.ralvalor.jprov.http.exception.ProvHttpErrorCode;
import com.ralvalor.jprov.http.exception.ProvHttpException;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class ProvHttpsClient extends ProvHttpClient {
    /**
     * Field initialisers run before constructor bodies, so the certificate constructors can
     * already log.
     */
    private Logger logger = LoggerFactory.getLogger(ProvHttpsClient.class);

    /**
     * The base class no-arg constructor runs first and its config is then replaced; no trust store
     * is set here.
     */
    public ProvHttpsClient() {
        ProvHttpsClientConfig httpsClientConfig = new ProvHttpsClientConfig();
        httpsClientConfig.setSslEnabled(true);
        httpsClientConfig.setSslProtocol(ProvProtocol.GMSSLv11.getValue());
        httpClientConfig = httpsClientConfig;
    }

    /**
     * Accepts any config; unless it is a ProvHttpsClientConfig with SSL enabled and a protocol,
     * every request fails in checkConfig.
     */
    public ProvHttpsClient(ProvHttpClientConfig httpClientConfig) {
        super(httpClientConfig);
    }

    public ProvHttpsClient(X509Certificate caCert) throws ProvHttpException {
        this(new X509Certificate[]{caCert});
    }

    /**
     * caCerts must hold at least one certificate: the first one's signature algorithm is read
     * outside the try, so an empty array raises ArrayIndexOutOfBoundsException rather than
     * ProvHttpException.
     */
    public ProvHttpsClient(X509Certificate[] caCerts) throws ProvHttpException {
        ProvHttpsClientConfig httpsClientConfig = new ProvHttpsClientConfig();
        httpsClientConfig.setSslEnabled(true);
        logger.info("get caCerts signAlg is " + caCerts[0].getSigAlgName());
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS",  "XDJA");
            httpsClientConfig.setSslProtocol(ProvProtocol.GMSSLv11.getValue());
            // Loading from a null stream creates an empty store that is ready for entries.
            keyStore.load(null, "password".toCharArray());
            // Aliases are trust-0, trust-1 and so on, one for each certificate in array order.
            for (int i = 0; i < caCerts.length; i++) {
                keyStore.setCertificateEntry("trust-" + i, caCerts[i]);
            }
            httpsClientConfig.setTrustStore(keyStore);
            // The password kept in the config is the one the store was initialised with.
            httpsClientConfig.setTrustStorePassword("password");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as the XDJA provider or its BKS type being unavailable, is printed
            // and reported as ProvHttpException with GENERATE_TRUST_KEYSTORE__ERROR.
            throw new ProvHttpException("client keystore", ProvHttpErrorCode.GENERATE_TRUST_KEYSTORE__ERROR);
        }
        httpClientConfig = httpsClientConfig;
    }

    public ProvHttpsClient(X509Certificate[] caCerts, boolean isByYunHsm) throws ProvHttpException {
        ProvHttpsClientConfig httpsClientConfig = new ProvHttpsClientConfig();
        httpsClientConfig.setSslEnabled(true);
        // As above, caCerts must hold at least one certificate, since the first one's algorithm is
        // read outside the try.
        logger.info("get caCerts signAlg is " + caCerts[0].getSigAlgName());
        try {
            KeyStore keyStore;
            // A signature algorithm name containing RSA, for example SHA256withRSA, gives a JKS
            // store from the registered providers and the TLSV12 protocol; any other name gives a
            // BKS store from XDJA and GMSSLv11.
            if(caCerts[0].getSigAlgName().contains("RSA")){
                keyStore = KeyStore.getInstance("JKS");
                httpsClientConfig.setSslProtocol(ProvProtocol.TLSV12.getValue());
            } else {
                if (isByYunHsm) {
                    keyStore = KeyStore.getInstance("BKS",  "XDJA");
                    httpsClientConfig.setSslProtocol(ProvProtocol.GMSSLv11.getValue());
                } else {
                    keyStore = KeyStore.getInstance("BKS",  "XDJA");
                    httpsClientConfig.setSslProtocol(ProvProtocol.GMSSLv11.getValue());
                }
            }
            keyStore.load(null, "password".toCharArray());
            // Same trust-N aliasing as the single-argument array constructor.
            for (int i = 0; i < caCerts.length; i++) {
                keyStore.setCertificateEntry("trust-" + i, caCerts[i]);
            }
            httpsClientConfig.setTrustStore(keyStore);
            httpsClientConfig.setTrustStorePassword("password");
        } catch (Exception e) {
            e.printStackTrace();
            throw new ProvHttpException("client keystore", ProvHttpErrorCode.GENERATE_TRUST_KEYSTORE__ERROR);
        }
        httpClientConfig = httpsClientConfig;
    }

    /**
     * Rejects any config that is not a ProvHttpsClientConfig, has SSL disabled or has a null
     * protocol, each with HTTPS_CONFIG_ERROR.
     */
    private void checkConfig() throws ProvHttpException {
        // instanceof is false for null, so a missing config is rejected here too.
        if (!(httpClientConfig instanceof ProvHttpsClientConfig)) {
            throw new ProvHttpException("config", ProvHttpErrorCode.HTTPS_CONFIG_ERROR);
        }
        ProvHttpsClientConfig httpsClientConfig = (ProvHttpsClientConfig) httpClientConfig;
        if (!httpsClientConfig.isSslEnabled() || httpsClientConfig.getSslProtocol() == null) {
            throw new ProvHttpException("ssl protocol", ProvHttpErrorCode.HTTPS_CONFIG_ERROR);
        }
    }

    @Override
    public ProvHttpResponse get(ProvHttpRequest request) throws ProvHttpException {
        checkConfig();
        return super.get(request);
    }

    @Override
    public ProvHttpResponse post(ProvHttpRequest request) throws ProvHttpException {
        checkConfig();
        return super.post(request);
    }

    @Override
    public ProvHttpResponse put(ProvHttpRequest request) throws ProvHttpException {
        checkConfig();
        return super.put(request);
    }

    @Override
    public ProvHttpResponse delete(ProvHttpRequest request) throws ProvHttpException {
        checkConfig();
        return super.delete(request);
    }
}
