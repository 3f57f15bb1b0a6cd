/*
 * Starts an HTTPS server whose SSL context comes from a ProvContext server instance, requiring
 * client certificates or not according to a flag. Each Context binds a path to one expected method
 * and a Handler. A request with another method gets a 405 and is reported to onRequestError.
 * Otherwise the whole body is read, passed to onRequest as a GMHttpsRequest, and the returned code
 * and body are sent back. Requests run on a cached thread pool, and startHttpsServer returns once
 * the server is started.
 */
package com.ralvalor.jprov.https;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.ralvalor.jce.logger.Logger;
import com.ralvalor.jce.logger.LoggerFactory;
import com.ralvalor.jprov.context.ProvContext;
import com.ralvalor.jprov.context.ProvException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class GMHttpsServer {

    private static Logger logger = LoggerFactory.getLogger(GMHttpsServer.class.getName());

    /**
     * 服务器请求监听者
     */
    public interface Handler{
        /**
         * 请求抵达
         *
         * @param request 请求信息
         * @return 自定义响应信息
         */
        public GMHttpsResponse onRequest(GMHttpsRequest request);
        /**
         * 请求异常
         *
         * @param errMsg 异常信息
         */
        public void onRequestError(String errMsg);
    }

    /**
     * Read only by startHttpsServer, which can reach the private fields because it sits in the
     * enclosing class.
     */
    public static class Context{
        private String path;
        private GMHttpsMethod method;
        private Handler handler;
        public Context(String path,GMHttpsMethod method ,Handler handler) {
            this.path = path;
            this.method = method;
            this.handler = handler;
        }
    }


    public static void startHttpsServer(KeyStore serverStore, char[] password ,KeyStore clientStore
            ,boolean clientAuth, Context[] contexts ,String hostName ,int port , String protocol) throws GMHttpsException {
        ProvContext gmServerContext = null;
        try {
            gmServerContext = ProvContext.getServerInstance(serverStore,password,clientStore,protocol);
        } catch (ProvException e) {
            throw new GMHttpsException("get server instance exception",e);
        }

        HttpsServer server;
        try {
            // A backlog of 0 lets the system choose its default queue length.
            server = HttpsServer.create(new InetSocketAddress(hostName, port), 0);
        } catch (IOException e) {
            throw new GMHttpsException("create https server exception" , e);
        }

        // configure runs for each incoming connection and keeps the context's default parameters,
        // changing only the client-certificate requirement. With true, a handshake without a
        // client certificate fails.
        server.setHttpsConfigurator(new HttpsConfigurator(gmServerContext.getSslContext()) {
            @Override
            public void configure(HttpsParameters params) {
                SSLContext c = getSSLContext();
                // get the default parameters
                SSLParameters sslParameters = c.getDefaultSSLParameters();
                sslParameters.setNeedClientAuth(clientAuth);
                params.setSSLParameters(sslParameters);
            }
        });
        // Each path is registered once; a duplicate path makes createContext throw
        // IllegalArgumentException. An empty array starts a server with no contexts.
        for (Context context : contexts) {
            server.createContext(context.path, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    HttpsExchange httpsExchange = (HttpsExchange) exchange;
                    httpsExchange.getSSLSession();
                    // The comparison is exact and case-sensitive against the enum's toString. For
                    // example, a POST context receiving a GET answers 405.
                    if (!httpsExchange.getRequestMethod().equals(context.method.toString())) {
                        context.handler.onRequestError(httpsExchange.getRequestURI() + " method want: " + context.method  +", but request is: " + httpsExchange.getRequestMethod());
                        httpsExchange.sendResponseHeaders(405, 0);
                        // finish the empty response so the client does not wait for a body
                        httpsExchange.close();
                        return;
                    }else {
                        byte[] requestBody = GMHttpsUtils.readBytes(httpsExchange.getRequestBody());
                        // The full request URI, including any query string, becomes the request's
                        // URI.
                        GMHttpsRequest request = new GMHttpsRequest(null,httpsExchange.getRequestURI().toString(),httpsExchange.getRequestMethod(), requestBody);
                        // Runs on a pool thread, and the handler's code and body are sent
                        // unchanged.
                        GMHttpsResponse response = context.handler.onRequest(request);
                        exchange.getResponseHeaders().set("Content-Type", "text/html");
                        // The length is the body's exact byte count. HttpExchange treats 0 as
                        // chunked encoding.
                        exchange.sendResponseHeaders(response.getCode(), response.getBody().length);
                        GMHttpsUtils.writeBytes(httpsExchange.getResponseBody(), response.getBody());
                    }
                }
            });
        }
        // The cached pool adds threads as needed, so handlers can run concurrently and must
        // tolerate parallel calls.
        server.setExecutor(Executors.newCachedThreadPool());
        logger.info("Starting server on port " + port + "...");
        // Serving continues on background threads after this method returns.
        server.start();
        logger.info("Server started successfully!");
    }

}
