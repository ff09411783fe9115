package com.zenvoria.netutilstec.utils;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644_2;

/**
 * Each override calls the superclass and casts back to GlideRequestBuilder<TranscodeType> so
 * chained calls keep this type. A superclass result of any other type would throw
 * ClassCastException at the cast.
 */
public final class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.u646u627u629u629 implements Cloneable {

    /**
     * Package-private, so only code in this package, such as GlideRequests, can create one.
     */
    GlideRequestBuilder(@NonNull u62fu623u62du62cu62fu627u62eu644_2 glide, com.bumptech.glide.u645u62fu639u644 requestManager, Class<TranscodeType> className, Context context) {
        super(glide, requestManager, className, context);
    }

    /**
     * Typed entry point; the int override of أب below routes here, so both paths run the same
     * code.
     */
    @NonNull
    @CheckResult
    public GlideRequestBuilder<TranscodeType> placeholderResource(@DrawableRes int placeholderId) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(placeholderId);
    }

    @CheckResult
    public GlideRequestBuilder<TranscodeType> transformBitmap(@NonNull com.bumptech.glide.load.u645u62fu639u644<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(transformation);
    }

    /**
     * Shared by the option-taking أب and ةعج overrides so options are applied one way.
     */
    private GlideRequestBuilder<TranscodeType> applyOptions(@NonNull com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2<?> options) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(options);
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 أب(int placeholderId) {
        // Routed through placeholderResource to keep a single code path for placeholders.
        return placeholderResource(placeholderId);
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 أب(com.bumptech.glide.load.u645u62fu639u644 transformation) {
        // The raw parameter is passed on as a Bitmap transformation without a runtime type check,
        // because generics are erased.
        return transformBitmap(transformation);
    }

    @Override
    public com.bumptech.glide.u646u627u629u629 أب(com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 options) {
        // Declared to return the base type, but the value is always this class's type via
        // applyOptions.
        return applyOptions(options);
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 ةعج(com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 options) {
        // Same path as the أب options override, through applyOptions.
        return applyOptions(options);
    }

    @Override
    public com.bumptech.glide.u646u627u629u629 أب() {
        return (GlideRequestBuilder<TranscodeType>) super.أب();
    }

    @Override
    public com.bumptech.glide.u646u627u629u629 أب(String string) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(string);
    }

    @Override
    public com.bumptech.glide.u646u627u629u629 أب(Bitmap bitmap) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(bitmap);
    }

    @Override
    public com.bumptech.glide.u646u627u629u629 أب(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(model);
    }

    @Override
    public com.bumptech.glide.u646u627u629u629 أب(com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u62fu623u62du62cu62fu627u62eu644 requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(requestListener);
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 دأحجداخل() {
        return (GlideRequestBuilder<TranscodeType>) super.دأحجداخل();
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 عاح() {
        return (GlideRequestBuilder<TranscodeType>) super.عاح();
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 دخنبحدة() {
        return (GlideRequestBuilder<TranscodeType>) super.دخنبحدة();
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 أب(com.bumptech.glide.load.u639u627u62d.u623u628.u646u623u62du62eu646 strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(strategy);
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 أب(Class resourceClass) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(resourceClass);
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 أب(com.bumptech.glide.load.u627u62du629u629u62eu646 option,
            Object value) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(option, value);
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 ةعج() {
        return (GlideRequestBuilder<TranscodeType>) super.أب();
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 أب(com.bumptech.glide.load.u629u627u645u62fu62du639u639 key) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(key);
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 أب(int width, int height) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(width, height);
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 ةعج(boolean flag) {
        return (GlideRequestBuilder<TranscodeType>) super.ةعج(flag);
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 أب(com.bumptech.glide.u628u62du639u639u628u628u629 priority) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(priority);
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 أب(com.bumptech.glide.load.u629u639u62c.u646u623u62du62eu646 strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(strategy);
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 أب(boolean flag) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(flag);
    }

    @Override
    public com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628_2 أب(float value) {
        return (GlideRequestBuilder<TranscodeType>) super.أب(value);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return (GlideRequestBuilder<TranscodeType>) super.أب();
    }

}
