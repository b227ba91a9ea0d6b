/*
 * Passes one edited observation to the observation store for saving.
 */
package jp.ixveno.app

import android.content.Context

internal suspend fun updateObservation(context: Context, observation: Observation) {
    ObservationStore.update(context, observation)
}
