/*
 * Internal enum with two settings detail choices: Devices and Notifications.
 */
package com.teldavia.courier.ui.screens

internal enum class SettingsDetail { Devices, Notifications }
