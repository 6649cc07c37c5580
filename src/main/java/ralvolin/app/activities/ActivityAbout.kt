/*
 * Shows the about screen and fills its version line by formatting the about_version string with
 * the build's version name.
 */
package ralvolin.app.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

import ralvolin.app.BuildConfig
import ralvolin.app.R

class ActivityAbout : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.about_version_text).text = getString(R.string.about_version, BuildConfig.VERSION_NAME)
    }
}
