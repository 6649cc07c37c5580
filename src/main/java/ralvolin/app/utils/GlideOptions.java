package ralvolin.app.utils;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type {@link GlideRequests} keeps as its defaults.
 */
public final class GlideOptions extends RequestOptions {
}
