/*
 * Glide RequestBuilder subclass whose overrides return GlideRequestBuilder instead of the base
 * type, so a chain of calls started from GlideRequests keeps this type to the end. Most overrides
 * call super and cast the result. placeholder, transform and apply instead forward to
 * placeholderResource, transformBitmap and applyOptions, which hold the single super call, so each
 * override and its named method share one path. Each cast holds only while the super call returns
 * this builder or a clone of it.
 */
package com.zenvoria.netutilstec.utils;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

public final class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private; GlideRequests.as builds instances through it and passes itself as the
     * RequestManager.
     */
    GlideRequestBuilder(@NonNull Glide glide, com.bumptech.glide.RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Typed entry point; the placeholder(int) override below routes here, so both paths run the same
     * code.
     */
    @NonNull
    @CheckResult
    public GlideRequestBuilder<TranscodeType> placeholderResource(@DrawableRes int placeholderId) {
        return (GlideRequestBuilder<TranscodeType>) super.placeholder(placeholderId);
    }

    @CheckResult
    public GlideRequestBuilder<TranscodeType> transformBitmap(@NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        // Takes only Bitmap transformations; both the transform override and direct callers end at
        // this one super.transform call.
        return (GlideRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    /**
     * Used by the apply override so options are applied one way.
     */
    private GlideRequestBuilder<TranscodeType> applyOptions(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> options) {
        return (GlideRequestBuilder<TranscodeType>) super.apply(options);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> placeholder(int placeholderId) {
        // Must keep calling the named method, which calls super; if placeholderResource called
        // this.placeholder instead, the two would recurse without end.
        return placeholderResource(placeholderId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> transform(@NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        // Same one-way routing as placeholder: if transformBitmap called this.transform, the two
        // would loop.
        return transformBitmap(transformation);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> options) {
        // The value is always this class's type via applyOptions.
        return applyOptions(options);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // The copy keeps this class as its runtime type, so options changed on it leave the
        // original builder as it was.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(String string) {
        // The String and Bitmap overloads keep this type for those models; any other model goes
        // through load(Object).
        return (GlideRequestBuilder<TranscodeType>) super.load(string);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Bitmap bitmap) {
        return (GlideRequestBuilder<TranscodeType>) super.load(bitmap);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> listener(com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (GlideRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public <Y> GlideRequestBuilder<TranscodeType> set(com.bumptech.glide.load.Option<Y> option,
            Y value) {
        // The type parameter ties the value's type to the option, e.g. a Boolean option accepts
        // only a Boolean value.
        return (GlideRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key key) {
        return (GlideRequestBuilder<TranscodeType>) super.signature(key);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> override(int width, int height) {
        // Fixes the target size in pixels instead of using the view's size, e.g. override(200,
        // 100) decodes at 200 by 100.
        return (GlideRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> priority(com.bumptech.glide.Priority priority) {
        return (GlideRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> sizeMultiplier(float value) {
        // Scales the target size and must lie between 0 and 1, or Glide throws
        // IllegalArgumentException; e.g. 0.5 on a 400-pixel view loads at 200 pixels.
        return (GlideRequestBuilder<TranscodeType>) super.sizeMultiplier(value);
    }

}
