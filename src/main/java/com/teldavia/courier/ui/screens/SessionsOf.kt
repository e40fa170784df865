/*
 * Exposes vm.sessions as a suspend lambda returning the list of courier sessions.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.auth.CourierSession
import com.teldavia.courier.ui.CourierWorkViewModel

internal fun sessionsOf(vm: CourierWorkViewModel): suspend () -> List<CourierSession> {
    return { vm.sessions() }
}
