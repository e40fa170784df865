/*
 * Enumerates four inspection states: Missing, Pending, Approved and Rejected.
 */
package com.teldavia.courier.business

enum class InspectionStatus {
    Missing,
    Pending,
    Approved,
    Rejected,
}
