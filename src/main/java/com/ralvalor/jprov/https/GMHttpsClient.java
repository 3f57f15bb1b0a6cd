/*
 * Sends HTTPS requests through a socket factory taken from a ProvContext client instance. That
 * instance is built either from a protocol name or from key stores with the GMSSLv11 protocol
 * value. Each call opens a fresh connection in getHttpsURLConnection, which sets the factory and
 * timeouts, connects for GET and writes the body for POST. request then reads the status and
 * disconnects. The get and post overloads only wrap their arguments in a GMHttpsRequest. The async
 * variants open the connection on the caller's thread, then read the response on a new thread and
 * report to a Listener.
 */
package com.ralvalor.jprov.https;

import com.ralvalor.jce.logger.Logger;
import com.ralvalor.jce.logger.LoggerFactory;
import com.ralvalor.jprov.context.ProvContext;
import com.ralvalor.jprov.context.ProvException;
import com.ralvalor.jprov.http.bean.ProvProtocol;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class GMHttpsClient{
    /**
     * Shared by every connection this client opens; assigned once in a constructor and not changed
     * afterwards.
     */
    private SSLSocketFactory socketFactory;
    private static Logger logger = LoggerFactory.getLogger(GMHttpsClient.class.getName());


    public interface Listener {

        /**
         * 请求返回
         * @param response 返回Response，包含返回的body和返回码
         */
        void onResponse(GMHttpsResponse response);

        /**
         * 请求异常返回错误信息
         * @param errMsg 错误信息
         */
        void onResponseError(String errMsg);
    }

    /**
     * 实例化客户端
     *
     * @throws GMHttpsException  中间异常
     */
    public GMHttpsClient(String protocol) throws GMHttpsException {
        try {
            // A ProvException from the context lookup is rewrapped so callers handle only
            // GMHttpsException.
            this.socketFactory =  ProvContext.getClientInstance(protocol).getSocketFactory();
        } catch (ProvException e) {
            throw new GMHttpsException("get client instance exception",e);
        }
    }

    /**
     * 实例化客户端
     *
     * @throws GMHttpsException  中间异常
     */
    public GMHttpsClient(KeyStore clientStore, char[] password ,KeyStore serverStore ) throws GMHttpsException {
        try {
            // The stores and password are passed straight through, with the protocol fixed to the
            // GMSSLv11 value.
            this.socketFactory =  ProvContext.getClientInstance(
                    clientStore,password,serverStore,ProvProtocol.GMSSLv11.getValue()).getSocketFactory();
        } catch (ProvException e) {
            throw new GMHttpsException("get client instance exception",e);
        }
    }

    /**
     * 构建请求连接属性
     *
     * @param path 请求路径
     * @param method 请求方法
     * @param body 请求body
     * @return {@link  HttpsURLConnection }  请求连接
     * @throws GMHttpsException  中间异常
     */
    private HttpsURLConnection getHttpsURLConnection(String path , GMHttpsMethod method , byte[] body ) throws GMHttpsException{
        URL url;
        HttpsURLConnection httpsConn = null;
        try {
            url = new URL(path);
            httpsConn = (HttpsURLConnection)url.openConnection();
            httpsConn.setRequestProperty("Content-type", "text/plain");
            // Set before connect or getOutputStream, because the socket is created with this
            // factory at that point.
            httpsConn.setSSLSocketFactory(socketFactory);
            httpsConn.setDoInput(true);
            // The connect and read limits are 10 seconds each.
            httpsConn.setConnectTimeout(10000/*毫秒*/);
            httpsConn.setReadTimeout(10000);
            // GET connects here, while POST connects when getOutputStream is called. For any other
            // method the connection opens later, in getResponseCode.
            if(GMHttpsMethod.GET.equals(method)){
                httpsConn.connect();
            }
            if(GMHttpsMethod.POST.equals(method)){
                // No request method is set: the JDK connection switches its default GET to POST
                // once output is enabled and the stream is requested.
                httpsConn.setDoOutput(true);
                GMHttpsUtils.writeBytes(httpsConn.getOutputStream(), body);
            }
        } catch (IOException e) {
            // A malformed URL is a MalformedURLException, itself an IOException, so it ends up
            // here too, along with connect and write failures.
            throw new GMHttpsException("get client instance exception",e);
        }
        return httpsConn;
    }

    /**
     * 请求
     *
     * @param request 自定义请求属性
     * @return 返回请求Response
     */
    public GMHttpsResponse request(GMHttpsRequest request) throws GMHttpsException {
        logger.info(request.toString());
        HttpsURLConnection httpsURLConnection = getHttpsURLConnection(request.getUri(), request.getMethod(), request.getBody());
        try {
            // getResponseCode sends the request if it has not been sent yet, and blocks up to the
            // read timeout for the status line.
            int responseCode = httpsURLConnection.getResponseCode();
            byte[] responseBody = null;
            // Only a 200 has its body read. Any other code, such as 201 or 404, returns a response
            // with a null body, so callers must check the code first.
            if(responseCode == 200){
                responseBody = GMHttpsUtils.readBytes(httpsURLConnection.getInputStream());
            }
            return new GMHttpsResponse(responseCode,responseBody);
        } catch (IOException e) {
            throw new GMHttpsException("GMHttpsClient request exception",e);
        } finally {
            // Runs on success and on failure, so a connection is never reused across calls.
            httpsURLConnection.disconnect();
        }
    }

    /**
     * 请求
     *
     * @param path 请求路径
     * @return 返回请求Response
     */
    public GMHttpsResponse get(String path) throws GMHttpsException {
        return this.request(new GMHttpsRequest(null,path,GMHttpsMethod.GET,null));
    }

    /**
     * 请求
     *
     * @param path 请求路径
     * @return 返回请求Response
     */
    public GMHttpsResponse post(String path,byte[] body) throws GMHttpsException {
        return this.request(new GMHttpsRequest(null,path,GMHttpsMethod.POST,body));
    }

    /**
     * 请求
     *
     * @param path 请求路径
     * @param body 请求body
     * @return 返回请求Response
     */
    public GMHttpsResponse post(String path,String body) throws GMHttpsException {
        // getBytes uses the platform default charset, and a null body throws NullPointerException
        // before any connection is opened.
        return this.request(new GMHttpsRequest(null,path,GMHttpsMethod.POST,body.getBytes()));
    }

    /**
     * 异步请求，通过监听者获取请求返回
     *
     * @param request 自定义请求属性
     */
    public void asyncRequest(GMHttpsRequest request, final Listener listener) throws GMHttpsException {
        // The connection is built and any POST body is sent on the calling thread, so failures
        // there are thrown to the caller instead of reaching the listener.
        final HttpsURLConnection httpsURLConnection = getHttpsURLConnection(request.getUri(), request.getMethod(), request.getBody());
        // One new unpooled thread per call; both listener callbacks run on it.
        new Thread(() -> {
            try {
                // The connection caches the status after the first read, so the later
                // getResponseCode calls return the same value without another round trip.
                if (httpsURLConnection.getResponseCode() == 200) {
                    byte[] responseBody = GMHttpsUtils.readBytes(httpsURLConnection.getInputStream());
                    listener.onResponse(new GMHttpsResponse(httpsURLConnection.getResponseCode(),responseBody));
                } else {
                    // A non-200 status is reported as text only, e.g. "response code: 404", and
                    // its body is not read.
                    listener.onResponseError("response code: " + httpsURLConnection.getResponseCode());
                }
            } catch (IOException e) {
                // Read failures go to the listener instead of being thrown.
                listener.onResponseError("read response error: " + e.toString());
            } finally {
                httpsURLConnection.disconnect();
            }
        }).start();
    }

    /**
     * 异步请求，通过监听者获取请求返回
     *
     * @param path 请求路径
     */
    public void asyncGet(String path , final Listener listener) throws GMHttpsException {
        asyncRequest(new GMHttpsRequest(null,path,GMHttpsMethod.GET,null),listener);
    }

    /**
     * 异步请求，通过监听者获取请求返回
     *
     * @param path 请求路径
     */
    public void asyncPost(String path, String body, final Listener listener) throws GMHttpsException {
        // Same default-charset conversion as the synchronous String post.
        asyncRequest(new GMHttpsRequest(null,path,GMHttpsMethod.POST,body.getBytes()),listener);
    }

    /**
     * 异步请求，通过监听者获取请求返回
     *
     * @param path 请求路径
     */
    public void asyncPost(String path, byte[] body, final Listener listener) throws GMHttpsException {
        asyncRequest(new GMHttpsRequest(null,path,GMHttpsMethod.POST,body),listener);
    }

}
