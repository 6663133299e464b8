/*
 * Lazily builds one pooled Apache HttpClient and returns it on every later call; http goes through
 * plain sockets and https through the nested TLS factory. For https the pool asks createSocket for
 * an unconnected socket, then connectSocket connects it and wraps it in a platform TLS socket
 * through createLayeredSocket.
 */
package com.jalvetix.downloaderforvk.utils;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * One HttpClient for the whole app, safe to use from several background threads at once.
 */
public class HttpClientFactory {

    private static HttpClient sClient;

    public static synchronized HttpClient getThreadSafeClient() {
        // The synchronized method together with this null check builds the client once per
        // process; afterwards every caller shares the same connection pool.
        if (sClient == null) {
            // HttpClient's own SSL socket factory can't load beside the org.apache.http classes
            // that Android itself carries, so https goes through the platform's TLS sockets.
            sClient = HttpClients.custom()
                    .setConnectionManager(new PoolingHttpClientConnectionManager(
                            RegistryBuilder.<ConnectionSocketFactory>create()
                                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                    .register("https", new TlsSocketFactory())
                                    .build()))
                    .build();
        }
        return sClient;
    }

    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                                    InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                    HttpContext context) throws IOException {
            // Binding first lets a caller fix the local address; with null, the system picks one.
            if (localAddress != null) {
                socket.bind(localAddress);
            }
            socket.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, is passed on so that the hostname verifier
            // can check it against the certificate.
            return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port,
                                          HttpContext context) throws IOException {
            // autoClose true makes closing the TLS socket also close the plain socket beneath it.
            SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
                    .createSocket(socket, target, port, true);
            // The handshake comes before verification because it produces the session whose peer
            // certificate the verifier checks.
            sslSocket.startHandshake();
            // A name mismatch closes the socket and throws, so that connection is never handed to
            // the pool.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
                sslSocket.close();
                throw new SSLPeerUnverifiedException("Host name " + target + " not verified");
            }
            return sslSocket;
        }
    }
}
