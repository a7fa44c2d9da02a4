package com.soltetia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.soltetia.app.domain.AppThemeStyle
import com.soltetia.app.ui.theme.SoltetiaTheme

class MainActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_OPEN_HABIT_ID = "extra_open_habit_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as SoltetiaApp).container
        // The habit to open is read once, when the activity is created.
        val initialHabitId = intent?.getStringExtra(EXTRA_OPEN_HABIT_ID)
        setContent {
            // A null value means the stored state has not loaded yet.
            val appState = container.repository.observeAppState().collectAsStateWithLifecycle(initialValue = null).value
            val themeStyle = appState?.themeStyle ?: AppThemeStyle.CLASSIC
            SoltetiaTheme(themeStyle = themeStyle) {
                // A plain background is shown until the state arrives, so neither onboarding nor
                // home flashes before the start destination is known.
                if (appState == null) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.background),
                    )
                } else SoltetiaNavHost(
                    container = container,
                    startDestination = if (appState.onboardingCompleted) "home" else "onboarding",
                    initialHabitId = initialHabitId,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later reads of intent return it rather than the launching
        // one.
        setIntent(intent)
    }
}
