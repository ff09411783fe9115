/*
 * Glide RequestManager that hands out GlideRequestBuilder instead of the base builder. It does so
 * by overriding as(), which the base class's load paths use to create builders, so the casts in
 * load and loadDrawable hold. setRequestOptions makes sure the stored default options are always
 * GlideRequestOptions.
 */
package com.zenvoria.netutilstec.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

public final class GlideRequests extends com.bumptech.glide.RequestManager {

    public GlideRequests(@NonNull Glide glide, @NonNull com.bumptech.glide.manager.Lifecycle lifecycle,
                  @NonNull com.bumptech.glide.manager.RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    @CheckResult
    public <ResourceType> GlideRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Every builder this manager creates through as() is a GlideRequestBuilder, which is what
        // the casts below depend on.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @CheckResult
    @Override
    public GlideRequestBuilder<Drawable> load(@Nullable String string) {
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    @CheckResult
    @Override
    public GlideRequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        return (GlideRequestBuilder<Drawable>) super.load(bitmap);
    }

    // Options that are not yet GlideRequestOptions are wrapped before being applied.
    @Override
    protected void setRequestOptions(@NonNull com.bumptech.glide.request.RequestOptions options) {
        if (options instanceof GlideRequestOptions) {
            super.setRequestOptions(options);
        } else {
            // The values of the given options are applied onto a fresh object, so the stored
            // options are never the caller's own instance.
            super.setRequestOptions(new GlideRequestOptions().apply(options));
        }
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> loadDrawable(@Nullable Bitmap bitmap) {
        // Same result as load(Bitmap), under a name that does not override the base method; the
        // String form below mirrors load(String).
        return (GlideRequestBuilder<Drawable>) super.load(bitmap);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> loadDrawable(@Nullable String string) {
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

}
