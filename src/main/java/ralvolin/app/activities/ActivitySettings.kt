/*
 * Opens the settings screen by setting the window title and replacing the whole content area with
 * a new FragmentPreferences.
 */
package ralvolin.app.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

import ralvolin.app.R
import ralvolin.app.fragments.FragmentPreferences

/**
 * Hosts FragmentPreferences; the key_intent_has_subscriptions extra reaches it as an argument.
 */
class ActivitySettings : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.settings_title)
        // If the intent carries no extras, arguments is null.
        val fragment = FragmentPreferences().apply { arguments = intent.extras }
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }
}
