package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

import ralvolin.app.utils.RalvoLinGlideModule;

/**
 * What Glide's annotation processor writes for {@link RalvoLinGlideModule}: Glide loads this class
 * by name (with a Context constructor) and delegates to the app's module. It sits in Glide's
 * package because {@link GeneratedAppGlideModule} is package-private.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final RalvoLinGlideModule appGlideModule;

    /**
     * Glide constructs this class reflectively with a Context, so the constructor must keep that
     * signature even though the app module doesn't use it.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new RalvoLinGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    /**
     * An empty set, so no module found in the manifest is skipped.
     */
    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    /**
     * A new factory on each call. Through it, every RequestManager Glide builds is a
     * GlideRequests.
     */
    @NonNull
    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
