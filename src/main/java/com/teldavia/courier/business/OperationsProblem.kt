/*
 * Lists the failure kinds that an OperationsException can carry.
 */
package com.teldavia.courier.business

enum class OperationsProblem {
    Network, Unavailable, RateLimited, Forbidden, InvalidRequest, Conflict, AlreadyActive,
    ClosingPhotosRequired, BagOffline, NoBag, Storage, DamagedPhotos, ShiftUncertain,
}
