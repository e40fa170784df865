/*
 * Shift states; an inspection can open only while OffShift.
 */
package com.teldavia.courier.model

enum class ShiftStatus {
    OffShift,
    Active,
}
