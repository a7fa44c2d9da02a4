package com.soltetia.app.feature.home

import androidx.compose.runtime.MutableState
import com.soltetia.app.AppContainer
import com.soltetia.app.domain.RewardedActionType
import java.time.LocalDate

/**
 * Grants the rewarded-ad unlock for the active gate, clears the pending gate and then resumes
 * the originally intended action.
 */
internal suspend fun grantRewardedGate(
    container: AppContainer,
    activeGate: RewardedActionType,
    onCreateHabit: () -> Unit,
    pendingAdGate: MutableState<RewardedActionType?>,
    pendingPastDate: MutableState<LocalDate?>,
    selectedDate: MutableState<LocalDate>,
) {
    // The unlock is stored first, so the resumed action below runs only after the grant completes.
    container.repository.grantRewardedAdUnlock(activeGate)
    pendingAdGate.value = null
    when (activeGate) {
        RewardedActionType.CREATE_EXTRA_HABIT -> onCreateHabit()
        RewardedActionType.UNLOCK_WEEK_LOGS -> {
            // With no pending past date, the unlock is still recorded but the selected date stays
            // unchanged.
            pendingPastDate.value?.let { date ->
                selectedDate.value = date
                pendingPastDate.value = null
            }
        }
        else -> {}
    }
}
