package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Request;

/** Part of the OkGo replacement: a form POST, sent by OkHttp, answered on the main thread. */
public class PostRequest<T> {
    private final String url;
    private final FormBody.Builder form = new FormBody.Builder();

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest<T> params(String key, String value) {
        form.add(key, value);
        return this;
    }

    /**
     * OkGo also calls the callback's onStart before and onFinish after; this stub reports only
     * onSuccess or onError.
     */
    public void execute(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        Request request = new Request.Builder().url(url).post(form.build()).build();
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(new Response<>(null)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) {
                try (okhttp3.Response r = raw) {
                    Response<T> response = new Response<>(callback.convertResponse(r));
                    main.post(() -> {
                        if (r.isSuccessful()) callback.onSuccess(response);
                        else callback.onError(response);
                    });
                } catch (Throwable e) {
                    main.post(() -> callback.onError(new Response<>(null)));
                }
            }
        });
    }
}
