package app.lightning;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The setting "lightning.server" (a system property such as http://127.0.0.1:8080) sends every
 * request to that server instead of the host in its URL, which travels in the X-Original-Host
 * header. Unset, requests go where their URLs say.
 */
public class HostSetting implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String server = System.getProperty("lightning.server", "");
        if (server.length() == 0) {
            return chain.proceed(request);
        }
        HttpUrl target = HttpUrl.get(server);
        HttpUrl url = request.url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
        return chain.proceed(request.newBuilder().url(url).header("X-Original-Host", request.url().host()).build());
    }
}
