/*
 * Reloads completed shifts through the repository's authorized API call, stores the limited list
 * and the pending subset in its state flow, publishes, then verifies each candidate shift and
 * publishes again. The loading flag brackets the whole run. Each failing verify adds its id to
 * failed and the loop continues, while any other exception sets historyFailed and is rethrown.
 */
package com.teldavia.courier.business

import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

internal class ClosingInspectionRefresh(
    private val more: Boolean,
    private val repository: ClosingInspectionRepository,
    private val active: String?,
    private val previousPending: String?,
) {
    suspend fun run() {
        // Each request for more widens the window by 10; for example, a limit of 20 becomes 30
        // before the fetch.
        if (more) repository.limit += 10
        repository.mutable.update {
            it.copy(
                failed = emptySet(),
                loading = true,
                historyFailed = false,
            )
        }
        try {
            val page = repository.auth.authorized(repository.account) { repository.api.completedShifts(it) }
            val completed = page.take(repository.limit)
            // Pending is taken from the whole page rather than the limited slice, and sorted by
            // endedAt, oldest first.
            val pending = page.filter { it.closingRequirement == ClosingRequirement.Pending }.sortedBy { it.endedAt }
            // The more flag is true when the page holds rows beyond the limit; for example, 31
            // rows with a limit of 30.
            repository.mutable.update {
                it.copy(
                    shifts = completed,
                    pending = pending,
                    checked = true,
                    more = page.size > repository.limit,
                )
            }
            repository.publish()
            // Shifts that still need a closing check, plus drafts and the current/previous shift.
            val ids = (
                completed
                    .filter {
                        it.closingRequirement != ClosingRequirement.NotRequired &&
                            it.closingRequirement != ClosingRequirement.Waived
                    }
                    .map { it.id } +
                    pending.map { it.id } +
                    repository.state.value.drafts.map { it.shiftId } +
                    listOfNotNull(active, previousPending)
                ).distinct()
            for (id in ids) {
                try {
                    repository.verify(id)
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown, so the loop stops instead of recording the id as
                    // failed.
                    throw exception
                } catch (_: Exception) {
                    repository.mutable.update { it.copy(failed = it.failed + id) }
                }
            }
            repository.publish()
        } catch (exception: Exception) {
            repository.mutable.update { it.copy(historyFailed = true) }
            throw exception
        } finally {
            repository.mutable.update { it.copy(loading = false) }
        }
    }
}
