/*
 * Pairs a count of shifts with a number of active minutes.
 */
package com.teldavia.courier.business

data class WorkSummary(val shifts: Int, val activeMinutes: Int)
