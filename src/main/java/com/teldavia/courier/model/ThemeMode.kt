/*
 * Theme choices; the UI state defaults to System.
 */
package com.teldavia.courier.model

enum class ThemeMode {
    System,
    Light,
    Dark,
}
