package ralvolin.app.utils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Global Glide configuration
 */
@GlideModule
class RalvoLinGlideModule : AppGlideModule()
