package com.jallador.phone

import java.util.concurrent.CancellationException

private suspend fun PhoneModel.runAction(work: suspend () -> Unit, action: PhoneModel.Action) {
    try {
        work();
    } catch (error: CancellationException) {
        // Cancellation is passed on unchanged instead of being reported as a failure.
        throw error;
    } catch (error: Exception) {
        // A superseded action's failure leaves the status alone; a null message falls back to a
        // generic prompt.
        if (isCurrent(action)) {
            state.value = state.value.copy(status = error.message ?: "Please try again.");
        }
    } finally {
        finishAction(action);
    }
}

private fun PhoneModel.finishAction(action: PhoneModel.Action) {
    actions.remove(action);
    // Busy is recomputed only in the current epoch, so an older action cannot clear it.
    if (action.epoch == actionEpoch) {
        state.value = state.value.copy(busy = actions.any { isCurrent(it) });
    }
}
