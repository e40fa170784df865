/*
 * Lists the problems the tracking state can report; TrackingState.problem holds one or none.
 */
package com.teldavia.courier.tracking

enum class TrackingProblem { Permission, Notifications, LocationOff, Unavailable, Account, Pending, Interrupted, Storage }
