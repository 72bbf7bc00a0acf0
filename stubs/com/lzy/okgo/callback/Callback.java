package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

/** Part of the OkGo replacement: what a request reports, on the main thread. */
public interface Callback<T> {
    T convertResponse(okhttp3.Response response) throws Throwable;

    void onSuccess(Response<T> response);

    default void onError(Response<T> response) {
    }
}
