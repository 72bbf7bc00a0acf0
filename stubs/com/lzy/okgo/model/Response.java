package com.lzy.okgo.model;

/** Part of the OkGo replacement: a response's converted body (null when the request failed). */
public class Response<T> {
    private final T body;

    public Response(T body) {
        this.body = body;
    }

    public T body() {
        return body;
    }
}
