/*
 * Extends Glide's AppGlideModule with no overrides, so Glide's default setup applies.
 */
package com.zenvoria.netutilstec.utils;

public class AppGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
