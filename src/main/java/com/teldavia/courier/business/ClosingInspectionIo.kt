/*
 * Wraps an action so suspending callers run it on the IO dispatcher.
 */
package com.teldavia.courier.business

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClosingInspectionIo(private val action: () -> Any?) {
    suspend fun run(): Any? = withContext(Dispatchers.IO) { action() }
}
