/*
 * Builds Spring RestClient instances backed by Apache HttpClient 5, with a pooled connection
 * manager, a connect timeout and a response timeout. Each call creates its own connection pool and
 * HTTP client, so nothing is shared between the clients it returns.
 */
package briteno.remote;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.util.Timeout;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClient;

public class RestClientFactory {

    private RestClientFactory() {
    }

    public static RestClient buildRestClient() {
        // The defaults allow 10 seconds to connect and 15 seconds to wait for a response.
        return buildRestClient(10_000, 15_000);
    }

    public static RestClient buildRestClient(int connectTimeOutMilliseconds, int responseTimeOutMilliseconds) {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // In HttpClient 5 the connect timeout is set on the connection manager's default
        // connection config, while the response timeout goes on the request config below.
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
                .setConnectTimeout(Timeout.ofMilliseconds(connectTimeOutMilliseconds))
                .build();
        connectionManager.setDefaultConnectionConfig(connectionConfig);
        RequestConfig requestConfig = RequestConfig.custom()
                .setResponseTimeout(Timeout.ofMilliseconds(responseTimeOutMilliseconds))
                .build();
        // Cookie management is disabled, so cookies set by a remote server are not kept and
        // replayed on later calls through this client.
        CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .disableCookieManagement()
                .build();
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
        return RestClient.builder().requestFactory(requestFactory).build();
    }
}
