/*
 * Parses the deposit payload into EquipmentDeposits. When enabled is false, orders is not read and
 * the list is empty. Each order must be in GBP for exactly 10_000 minor units. Each refund must be
 * between 1 and that amount, and succeeded plus in-flight refunds together may not go over it. A
 * checkout URL is kept only for open orders, and only if safeDepositCheckout accepts it.
 */
package com.teldavia.courier.business

import com.teldavia.courier.data.CourierServer
import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.json.JSONObject

data class EquipmentDeposit(
    val id: String,
    val amountMinor: Long,
    val status: String,
    val checkoutUrl: String?,
    val refunds: List<EquipmentRefund>
) {
    /**
     * Statuses outside both sets count in neither total. For example, with 3000 succeeded, 2000
     * pending and 5000 failed, refundedMinor is 3000 and reservedMinor is 2000.
     */
    val refundedMinor: Long
        get() = refunds.filter { it.status == "succeeded" }.sumOf { it.amountMinor }
    val reservedMinor: Long
        get() = refunds.filter {
            it.status in setOf("creating", "pending", "requires_action", "review")
        }.sumOf { it.amountMinor }
}

/**
 * Returns the input unchanged if it is accepted, and null if it is null, cannot be parsed or is
 * rejected. Unlike photo URLs, a query or fragment is allowed here.
 */
fun safeDepositCheckout(value: String?): String? {
    value ?: return null
    return runCatching {
        val uri = URI(value)
        value.takeIf {
            (value.toHttpUrlOrNull()?.let(CourierServer::serves) == true || uri.scheme == "https" && uri.host == "checkout.stripe.com" &&
                uri.port in setOf(-1, 443)) && uri.userInfo == null
        }
    }.getOrNull()
}

/**
 * Null or any other string gives false, and case must match.
 */
fun String?.isDepositReturn(): Boolean =
    this == "pixelcourier://deposit-return"

fun parseEquipmentDeposits(body: String): EquipmentDeposits {
    val root = JSONObject(body)
    return EquipmentDeposits(
        root.getBoolean("enabled"),
        if (!root.getBoolean("enabled")) emptyList() else root.getJSONArray("orders").objects().map { item ->
            require(item.getString("currency") == "GBP")
            val amount = item.getLong("amount_minor")
            require(amount == 10_000L)
            val refunds = item.getJSONArray("refunds").objects().map {
                val refundId = uuid(it.getString("id"))
                val refundAmount = it.getLong("amount_minor")
                require(refundAmount in 1..amount)
                EquipmentRefund(refundId, refundAmount, it.getString("status"))
            }
            // Using the example above, 3000 + 2000 = 5000 ≤ 10_000 passes. The failed 5000 is
            // ignored.
            require(refunds.filter {
                it.status == "succeeded" ||
                    it.status in setOf("creating", "pending", "requires_action", "review")
            }.sumOf { it.amountMinor } <= amount)
            // takeIf runs after the URL check, so even a valid URL becomes null unless status is
            // open.
            EquipmentDeposit(
                uuid(item.getString("id")),
                amount,
                item.getString("status"),
                safeDepositCheckout(item.textOrNull("checkout_url"))
                    .takeIf { item.getString("status") == "open" },
                refunds
            )
        }
    )
}
