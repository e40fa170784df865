/*
 * Connects the UI to the shared account repository, mirroring its state flow and launching each
 * call in the view model's coroutine scope. Restore runs once, at construction. Every other action
 * first reads the busy flag and returns without doing anything while a request runs.
 */
package com.teldavia.courier.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.teldavia.courier.auth.AccountState
import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.tracking.PhoneTracking
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Exposes the account state and launches repository calls, skipping new ones
 * while a request is busy.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every view model in the process gets the same repository, so the state and busy flag are
     * shared across screens.
     */
    private val repository = AccountContainer.repository(application)

    val state: StateFlow<AccountState> = repository.state

    init {
        viewModelScope.launch { repository.restore() }
    }

    fun login(email: String, password: String) {
        // A call made while busy is dropped, not queued, and the caller gets no signal.
        if (state.value.busy) return
        viewModelScope.launch { repository.login(email, password) }
    }

    fun logout() {
        // Tracking stops even when another request is in flight.
        PhoneTracking.stop(getApplication())
        if (state.value.busy) return
        viewModelScope.launch { repository.logout() }
    }

    fun reload() {
        if (state.value.busy) return
        viewModelScope.launch { repository.reloadProfile() }
    }

    fun changePassword(current: String, replacement: String) {
        if (state.value.busy) return
        viewModelScope.launch { repository.changePassword(current, replacement) }
    }
}
