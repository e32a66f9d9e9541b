// Stand-in for okhttputils' OkHttpRequestBuilder (com.zhy.http.okhttp.builder): the URL and tag of a request.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.Request;

public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder<T>> {
    protected String url;
    protected Object tag;

    @SuppressWarnings("unchecked")
    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T tag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    /** A request builder for the URL and tag; subclasses add the method and body. */
    protected Request.Builder requestBuilder() {
        return new Request.Builder().url(url).tag(tag);
    }

    public abstract RequestCall build();
}
