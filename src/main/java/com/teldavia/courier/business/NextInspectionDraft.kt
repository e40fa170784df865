/*
 * Asks the store for the next inspection draft for the given assigned bag.
 */
package com.teldavia.courier.business

internal suspend fun nextInspectionDraft(repository: CourierBusinessRepository, bag: AssignedBag): WorkDraft =
    repository.store.nextInspection(bag)
