package com.zenvoria.netutilstec.utils;

// Glide options subclass whose apply and clone return this type
public final class GlideRequestOptions extends com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u645u639u62cu646 implements Cloneable {

    @Override
    public final com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 ةعج(com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 options) {

        // Delegates to apply so callers of the inherited method go through the narrowed version.
        return apply(options);
    }

    /**
     * Narrows the return type so chained calls keep GlideRequestOptions. The cast relies on
     * super.ةعج(options) returning an instance of this class.
     */
    public final GlideRequestOptions apply(com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2<?> options) {

        return (GlideRequestOptions) super.ةعج(options);
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {

        return (GlideRequestOptions) super.ةعج();
    }
}
