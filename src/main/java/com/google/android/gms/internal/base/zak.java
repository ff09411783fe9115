package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import androidx.u629u639u62c.u62fu623u62du62cu62fu627u62eu644;

/**
 * Keys may be any Object and cached values are Drawables.
 */
public final class zak extends u62fu623u62du62cu62fu627u62eu644<Object, Drawable> {
    public zak() {
        super(10);
    }
}
