package com.teldavia.courier.ui.screens

/**
 * Private to this file, so no other file can name these values.
 */
internal enum class SettingsDetail { Devices, Notifications }
