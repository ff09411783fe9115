/*
 * Gives Glide an app module that excludes no other modules and makes every request manager a
 * GlideRequests, built from the same four arguments Glide passes to the factory.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.zenvoria.netutilstec.utils.GlideRequests;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor would generate for the app's AppGlideModule: Glide finds it by
 * name and builds every request manager through its factory, so Glide.with(x) returns the app's
 * GlideRequests. AppGlideModule adds no options or components, so nothing else is delegated.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * The context is not kept; there is nothing to configure from it.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Glide calls this whenever it needs a new request manager; each call yields a fresh
        // GlideRequests.
        return (glide, lifecycle, treeNode, context) -> new GlideRequests(glide, lifecycle, treeNode, context);
    }
}
