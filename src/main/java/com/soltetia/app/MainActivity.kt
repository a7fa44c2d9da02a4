/*
 * Runs the whole Compose UI in one activity. It watches the stored app state and shows a blank
 * background until the first value arrives. It then picks the theme and starts navigation at
 * onboarding or home depending on whether onboarding is completed. SoltetiaNavHost maps each route
 * string to a screen and turns the screen's callbacks into navigate or pop calls. A habit id
 * passed in the launching intent opens that habit's detail screen on top of the start screen.
 */
package com.soltetia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.soltetia.app.domain.AppThemeStyle
import com.soltetia.app.feature.auth.ForgotPasswordScreen
import com.soltetia.app.feature.auth.LoginScreen
import com.soltetia.app.feature.auth.RegisterScreen
import com.soltetia.app.feature.habit_detail.HabitDetailScreen
import com.soltetia.app.feature.habit_editor.HabitEditorScreen
import com.soltetia.app.feature.home.HomeScreen
import com.soltetia.app.feature.monetization.PaywallScreen
import com.soltetia.app.feature.onboarding.OnboardingScreen
import com.soltetia.app.feature.settings.ArchivedHabitsScreen
import com.soltetia.app.feature.settings.SettingsScreen
import com.soltetia.app.feature.stats.HabitStatsScreen
import com.soltetia.app.feature.timer.TimerScreen
import com.soltetia.app.ui.theme.SoltetiaTheme

class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra key for a habit id; onCreate reads it to open that habit's detail screen.
         */
        const val EXTRA_OPEN_HABIT_ID = "extra_open_habit_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException unless the application object is a SoltetiaApp; every
        // screen then shares this one container.
        val container = (application as SoltetiaApp).container
        // Read once here and captured by the composition below.
        val initialHabitId = intent?.getStringExtra(EXTRA_OPEN_HABIT_ID)
        setContent {
            // The initial value null means "not loaded yet", which is separate from any stored
            // state. Collection pauses while the lifecycle is below STARTED.
            val appState = container.repository.observeAppState().collectAsStateWithLifecycle(initialValue = null).value
            // CLASSIC gives the loading frame a theme before the stored style is known.
            val themeStyle = appState?.themeStyle ?: AppThemeStyle.CLASSIC
            SoltetiaTheme(themeStyle = themeStyle) {
                // The start destination depends on onboardingCompleted, so nothing is navigable
                // until the state is loaded. The empty box keeps a returning user from briefly
                // seeing onboarding.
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

    /**
     * Replaces the activity's intent so later getIntent calls return the newest one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }
}

/**
 * Builds the route graph. Routes with a habitId argument render nothing if that argument is
 * missing, because of the return@composable early exit.
 */
@Composable
fun SoltetiaNavHost(
    container: AppContainer,
    startDestination: String,
    initialHabitId: String? = null,
) {
    val navController = rememberNavController()

    // Keyed on the id, so recomposition alone does not push it again. For example, id 42 navigates
    // to detail/42 with no date, which the detail route accepts.
    LaunchedEffect(initialHabitId) {
        if (!initialHabitId.isNullOrBlank()) {
            navController.navigate("detail/$initialHabitId")
        }
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable("onboarding") {
            OnboardingScreen(container) {
                // Popping onboarding inclusively removes it from the stack, so Back from home does
                // not return to it. When onboarding is replayed from settings, this leaves the
                // stack as home, settings, home.
                navController.navigate("home") {
                    popUpTo("onboarding") { inclusive = true }
                }
            }
        }
        composable("home") {
            // The detail route is built with the date as a query argument; for example, id 42
            // becomes detail/42?date= followed by the date string.
            HomeScreen(
                container = container,
                onCreateHabit = { navController.navigate("editor") },
                onOpenHabitDetail = { id, date -> navController.navigate("detail/$id?date=$date") },
                onOpenRegister = { navController.navigate("register") },
                onOpenSettings = { navController.navigate("settings") },
                onOpenPaywall = { navController.navigate("paywall") },
            )
        }
        // The plain editor route passes no habit id, and the route below passes one; both leave by
        // popping back.
        composable("editor") {
            HabitEditorScreen(
                container = container,
                onBack = { navController.popBackStack() },
                onSaved = { navController.popBackStack() },
            )
        }
        composable(
            "editor/{habitId}",
            arguments = listOf(navArgument("habitId") { type = NavType.StringType })
        ) { backStackEntry ->
            val habitId = backStackEntry.arguments?.getString("habitId") ?: return@composable
            HabitEditorScreen(container, habitId, { navController.popBackStack() }, { navController.popBackStack() })
        }
        // The date argument is nullable with a null default, so detail/{id} without the query
        // string still matches and the screen gets a null initial date.
        composable(
            "detail/{habitId}?date={date}",
            arguments = listOf(
                navArgument("habitId") { type = NavType.StringType },
                navArgument("date") { type = NavType.StringType; nullable = true; defaultValue = null },
            )
        ) { backStackEntry ->
            val habitId = backStackEntry.arguments?.getString("habitId") ?: return@composable
            val dateIso = backStackEntry.arguments?.getString("date")
            // Edit, stats and timer push their routes on top of detail; deletion and back just pop
            // detail.
            HabitDetailScreen(
                habitId = habitId,
                initialDateIso = dateIso,
                container = container,
                onEdit = { navController.navigate("editor/$habitId") },
                onDeleted = { navController.popBackStack() },
                onStats = { navController.navigate("stats/$habitId") },
                onTimer = { navController.navigate("timer/$habitId") },
                onPaywall = { navController.navigate("paywall") },
                onBack = { navController.popBackStack() },
            )
        }
        composable(
            "stats/{habitId}",
            arguments = listOf(navArgument("habitId") { type = NavType.StringType })
        ) { backStackEntry ->
            val habitId = backStackEntry.arguments?.getString("habitId") ?: return@composable
            HabitStatsScreen(habitId, container) { navController.popBackStack() }
        }
        composable(
            "timer/{habitId}",
            arguments = listOf(navArgument("habitId") { type = NavType.StringType })
        ) { backStackEntry ->
            val habitId = backStackEntry.arguments?.getString("habitId") ?: return@composable
            TimerScreen(habitId, container) { navController.popBackStack() }
        }
        composable("settings") {
            // Replaying onboarding pushes it on top of settings. Reset instead uses popUpTo(0)
            // inclusive, the common idiom for emptying the back stack, so onboarding becomes the
            // only entry.
            SettingsScreen(
                container = container,
                onRegister = { navController.navigate("register") },
                onSignIn = { navController.navigate("login") },
                onPaywall = { navController.navigate("paywall") },
                onReplayOnboarding = { navController.navigate("onboarding") },
                onArchivedHistory = { navController.navigate("archived_history") },
                onResetLocalData = {
                    navController.navigate("onboarding") { popUpTo(0) { inclusive = true } }
                },
                onBack = { navController.popBackStack() },
            )
        }
        composable("archived_history") {
            ArchivedHabitsScreen(container) { navController.popBackStack() }
        }
        // On success, popping back to home removes every screen above it (such as settings, login
        // or forgot) and keeps home. If home is not on the stack, popBackStack returns false and
        // nothing is popped.
        composable("register") {
            RegisterScreen(
                container = container,
                onSuccess = { navController.popBackStack("home", inclusive = false) },
                onGoLogin = { navController.navigate("login") },
                onBack = { navController.popBackStack() },
            )
        }
        // Login and register can push each other repeatedly; success from either clears all of
        // them back to home.
        composable("login") {
            LoginScreen(
                container = container,
                onSuccess = { navController.popBackStack("home", inclusive = false) },
                onGoRegister = { navController.navigate("register") },
                onForgotPassword = { navController.navigate("forgot") },
                onBack = { navController.popBackStack() },
            )
        }
        composable("forgot") {
            ForgotPasswordScreen(container) { navController.popBackStack() }
        }
        // The paywall is reached from home, detail and settings, and closes with a single pop.
        composable("paywall") {
            PaywallScreen(container) { navController.popBackStack() }
        }
    }
}
