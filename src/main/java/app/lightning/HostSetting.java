package app.lightning;

import android.content.Context;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The setting "lightning.server" (a system property such as http://127.0.0.1:8080) sends every
 * request to that server instead of the host in its URL, which travels in the X-Original-Host
 * header. Unset, requests go where their URLs say.
 */
public class HostSetting implements Interceptor {
    private static Picasso picasso;

    /** The image loader, fetching through a client that follows the setting. */
    public static synchronized Picasso picasso(Context context) {
        if (picasso == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HostSetting()).build();
            picasso = new Picasso.Builder(context.getApplicationContext()).downloader(new OkHttp3Downloader(client)).build();
        }
        return picasso;
    }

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
