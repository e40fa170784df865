package com.teldavia.courier.business

/**
 * Four states for whether a closing inspection is needed.
 */
enum class ClosingRequirement { NotRequired, Pending, Submitted, Waived }
