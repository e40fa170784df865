/*
 * Lists the three app tabs that a SelectTab action can choose between.
 */
package com.teldavia.courier.model

enum class AppTab {
    Home,
    Earnings,
    Settings,
}
