package com.ralvalor.jprov.http.api;

import com.ralvalor.jprov.context.ProvContext;
import com.ralvalor.jprov.context.ProvException;
import com.ralvalor.jprov.http.bean.ProvHttpClientConfig;
import com.ralvalor.jprov.http.bean.ProvHttpMethod;
import com.ralvalor.jprov.http.bean.ProvHttpRequest;
import com.ralvalor.jprov.http.bean.ProvHttpResponse;
import com.ralvalor.jprov.http.bean.ProvHttpsClientConfig;
import com.ralvalor.jprov.http.exception.ProvHttpErrorCode;
import com.ralvalor.jprov.http.exception.ProvHttpException;
import com.ralvalor.jprov.https.GMHttpsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends one request per connect call over HttpURLConnection. With an SSL-enabled
 * ProvHttpsClientConfig, an HTTPS connection takes its socket factory from a ProvContext client
 * instance.
 */
public abstract class ProvBaseHttpClient {

    static {
        // ProvContext registers the XDJA and XDJAJSSE providers that the HTTPS client asks for by
        // name, before any of its requests.
        try {
            Class.forName(ProvContext.class.getName());
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected ProvHttpClientConfig httpClientConfig;

    public ProvBaseHttpClient() {
        this(new ProvHttpClientConfig());
    }

    public ProvBaseHttpClient(ProvHttpClientConfig httpClientConfig) {
        this.httpClientConfig = httpClientConfig;
    }

    /**
     * Every status comes back as a response, error statuses with their error body. Failures to
     * build the SSL context or to connect, write or read end as ProvHttpException.
     */
    protected ProvHttpResponse connect(ProvHttpMethod method, ProvHttpRequest request) throws ProvHttpException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            if (connection instanceof HttpsURLConnection && httpClientConfig instanceof ProvHttpsClientConfig
                    && ((ProvHttpsClientConfig) httpClientConfig).isSslEnabled()) {
                ProvHttpsClientConfig config = (ProvHttpsClientConfig) httpClientConfig;
                char[] password = config.getTrustStorePassword() == null ? null : config.getTrustStorePassword().toCharArray();
                ((HttpsURLConnection) connection).setSSLSocketFactory(ProvContext.getClientInstance(
                        password, config.getTrustStore(), config.getSslProtocol()).getSocketFactory());
            }
            connection.setRequestMethod(method.name());
            if (request.getBody() != null) {
                connection.setDoOutput(true);
                GMHttpsUtils.writeBytes(connection.getOutputStream(), request.getBody().getBytes(StandardCharsets.UTF_8));
            }
            int statusCode = connection.getResponseCode();
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : new String(GMHttpsUtils.readBytes(in), StandardCharsets.UTF_8);
            return new ProvHttpResponse(statusCode, body);
        } catch (ProvException e) {
            throw new ProvHttpException(method + " " + request.getUrl() + ": " + e.getCause(), ProvHttpErrorCode.SSL_CONTEXT_ERROR);
        } catch (IOException e) {
            throw new ProvHttpException(method + " " + request.getUrl() + ": " + e, ProvHttpErrorCode.CONNECT_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
