package com.lzy.okgo.callback;

/** Part of the OkGo replacement: a callback that reads the response body as text. */
public abstract class StringCallback implements Callback<String> {
    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        return response.body() == null ? null : response.body().string();
    }
}
