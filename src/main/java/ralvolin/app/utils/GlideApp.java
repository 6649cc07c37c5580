package ralvolin.app.utils;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point that hands out this app's {@link GlideRequests}, as the module registered through
 * {@link RalvoLinGlideModule} makes Glide build them.
 */
public final class GlideApp {

    private GlideApp() {
    }

    @SuppressWarnings("deprecation")
    @NonNull
    public static GlideRequests with(@NonNull Activity activity) {
        // The cast holds only because GeneratedRequestManagerFactory builds GlideRequests.
        return (GlideRequests) Glide.with(activity);
    }
}
