package com.zenvoria.netutilstec.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644_2;

/**
 * Overrides cast results to GlideRequestBuilder so callers keep that type without casting
 * themselves.
 */
public final class GlideRequests extends com.bumptech.glide.u645u62fu639u644 {

    public GlideRequests(@NonNull u62fu623u62du62cu62fu627u62eu644_2 glide, @NonNull com.bumptech.glide.manager.u627u62du629u629u62eu646 requestTracker,
                  @NonNull com.bumptech.glide.manager.u645u62fu639u644 lifecycle, @NonNull Context context) {
        super(glide, requestTracker, lifecycle, context);
    }

    @NonNull
    @Override
    @CheckResult
    public com.bumptech.glide.u646u627u629u629 أب(Class resourceClass) {
        // Every builder made here is a GlideRequestBuilder, which is what lets the casts in the
        // other overrides hold.
        return new GlideRequestBuilder<>(أب, this, resourceClass, ةعج);
    }

    @CheckResult
    @Override
    public GlideRequestBuilder<Drawable> أب(@Nullable String string) {
        return (GlideRequestBuilder<Drawable>) super.أب(string);
    }

    @CheckResult
    @Override
    public GlideRequestBuilder<Drawable> أب(@Nullable Bitmap bitmap) {
        return (GlideRequestBuilder<Drawable>) super.أب(bitmap);
    }

    // Options that are not yet GlideRequestOptions are wrapped before being applied.
    @Override
    public void أب(@NonNull com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u645u639u62cu646 options) {
        if (options instanceof GlideRequestOptions) {
            super.أب(options);
        } else {
            super.أب(new GlideRequestOptions().أب(options));
        }
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> loadDrawable(@Nullable Bitmap bitmap) {
        return (GlideRequestBuilder<Drawable>) super.أب(bitmap);
    }

    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> loadDrawable(@Nullable String string) {
        return (GlideRequestBuilder<Drawable>) super.أب(string);
    }

}
