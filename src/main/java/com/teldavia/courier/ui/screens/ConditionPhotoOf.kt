/*
 * Exposes vm.conditionPhoto as a suspend lambda from string to bytes.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.ui.CourierWorkViewModel

internal fun conditionPhotoOf(vm: CourierWorkViewModel): suspend (String) -> ByteArray {
    return { vm.conditionPhoto(it) }
}
