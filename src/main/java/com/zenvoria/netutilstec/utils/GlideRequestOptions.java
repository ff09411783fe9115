package com.zenvoria.netutilstec.utils;

// Glide options subclass whose apply and clone return this type
public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {

    /**
     * Narrows the return type so chained calls keep GlideRequestOptions. The cast relies on
     * super.apply(options) returning an instance of this class.
     */
    @Override
    public final GlideRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> options) {

        return (GlideRequestOptions) super.apply(options);
    }

    @Override
    public final GlideRequestOptions clone() {

        return (GlideRequestOptions) super.clone();
    }
}
