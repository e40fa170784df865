/*
 * Limits the activity to English or Spanish and hosts the Compose UI built by CourierApp.
 * attachBaseContext picks the first supported locale from the system chain, falling back to
 * English, and onCreate trims the AppCompat application locales to the same languages.
 * Deposit-return links and notification taps bump Compose state counters, so CourierApp recomposes
 * with fresh values; onNewIntent stores the new intent first, so the recomposed content reads the
 * new intent's extras.
 */
package com.teldavia.courier

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.ContextThemeWrapper
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.core.os.LocaleListCompat
import com.teldavia.courier.business.isDepositReturn
import com.teldavia.courier.ui.CourierApp
import java.util.Locale

/**
 * Keeps the order of the input and skips null entries; for example [fr-FR, es-MX, en-US] becomes
 * [es-MX, en-US], and a list with no English or Spanish entry becomes empty.
 */
fun supportedCourierLocales(locales: LocaleListCompat): LocaleListCompat =
    LocaleListCompat.create(
        *(0 until locales.size())
            .mapNotNull(locales::get)
            .filter { it.language == "en" || it.language == "es" }
            .toTypedArray(),
    )

class MainActivity : AppCompatActivity() {
    // These counters act as event tokens: only their change matters, because each increment makes
    // the setContent block read a new value and recompose.
    private var depositReturn by mutableIntStateOf(0)
    private var notificationOpen by mutableIntStateOf(0)

    override fun attachBaseContext(newBase: Context) {
        val chain = newBase.resources.configuration.locales
        val preferred = LocaleListCompat.wrap(chain)
        // Example: a chain of only fr-FR filters to an empty list, get(0) returns null, and
        // English is used.
        val locale = supportedCourierLocales(preferred).get(0) ?: Locale.ENGLISH
        // When the system already leads with the chosen locale, the context is passed through
        // unwrapped.
        if (chain[0] == locale) {
            super.attachBaseContext(newBase)
            return
        }
        // A ContextThemeWrapper with theme 0 exists only to carry the override configuration down
        // to the activity's resources.
        val configuration = Configuration().apply { setLocale(locale) }
        super.attachBaseContext(
            ContextThemeWrapper(newBase, 0).apply { applyOverrideConfiguration(configuration) },
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, the later reads of intent in setContent would still see the extras
        // from the launch intent.
        setIntent(intent)
        if (intent.dataString.isDepositReturn()) depositReturn++ else notificationOpen++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val current = AppCompatDelegate.getApplicationLocales()
        val supported = supportedCourierLocales(current)
        // Writes only when filtering changed the list, so an already-supported list is left as it
        // is.
        if (supported != current) AppCompatDelegate.setApplicationLocales(supported)
        // At launch only a deposit return is counted; a notification launch reaches CourierApp
        // through the extras instead.
        if (intent.dataString.isDepositReturn()) depositReturn++
        enableEdgeToEdge()
        setContent {
            CourierApp(
                intent.getStringExtra("notification_account"),
                notificationOpen,
                depositReturn,
                intent.getStringExtra("notification_destination") == "chat",
            )
        }
    }
}
