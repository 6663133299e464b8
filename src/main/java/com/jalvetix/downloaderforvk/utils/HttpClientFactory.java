package com.jalvetix.downloaderforvk.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * One HttpClient for the whole app, safe to use from several background threads at once.
 */
public class HttpClientFactory {

    private static HttpClient sClient;

    public static synchronized HttpClient getThreadSafeClient() {
        if (sClient == null) {
            sClient = HttpClients.custom()
                    .setConnectionManager(new PoolingHttpClientConnectionManager())
                    .build();
        }
        return sClient;
    }
}
