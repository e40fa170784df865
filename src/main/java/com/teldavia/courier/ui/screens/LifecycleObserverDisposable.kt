/*
 * Ends a Compose disposable effect by unregistering the observer from its lifecycle, so lifecycle
 * events stop reaching it once the effect leaves.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
