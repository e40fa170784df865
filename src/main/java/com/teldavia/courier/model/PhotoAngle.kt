/*
 * Inspection photo angles; declaration order sets the capture sequence order.
 */
package com.teldavia.courier.model

enum class PhotoAngle {
    Front,
    Back,
    Screen,
    Inside,
}
