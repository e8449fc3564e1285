// Replacement for the HTTP helper, with only the calls the kit makes; okhttp3 does the work
// and the callbacks run on the main looper.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {
    private static final OkHttpUtils INSTANCE = new OkHttpUtils();
    private OkHttpClient client = new OkHttpClient();

    public static OkHttpUtils getInstance() {
        return INSTANCE;
    }

    public OkHttpUtils timeout(int ms) {
        client = client.newBuilder().callTimeout(ms, TimeUnit.MILLISECONDS).build();
        return this;
    }

    public static RequestBuilder get() {
        return new RequestBuilder();
    }

    public static RequestBuilder postString() {
        return new RequestBuilder().content("");
    }

    public static class RequestBuilder {
        private String url;
        private String content;
        private MediaType mediaType;

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder content(String content) {
            this.content = content;
            return this;
        }

        public RequestBuilder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public RequestCall build() {
            Request.Builder request = new Request.Builder().url(url);
            if (content != null) {
                request.post(RequestBody.create(mediaType, content));
            }
            return new RequestCall(request.build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public void execute(StringCallback callback) {
            Handler main = new Handler(Looper.getMainLooper());
            INSTANCE.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Callbacks always receive id 0 here. The real library passes the id that a
                    // request was built with.
                    main.post(() -> callback.onError(call, null, e, 0));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        if (!r.isSuccessful()) {
                            IOException e = new IOException("HTTP " + r.code());
                            main.post(() -> callback.onError(call, r, e, 0));
                            return;
                        }
                        String body = r.body().string();
                        main.post(() -> callback.onResponse(body, 0));
                    } catch (IOException e) {
                        main.post(() -> callback.onError(call, response, e, 0));
                    }
                }
            });
        }
    }
}
