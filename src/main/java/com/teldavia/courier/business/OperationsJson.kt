/*
 * Turns backend JSON into operations models, checking ids, times and amounts as it goes and
 * throwing rather than returning partial results. snapshot builds a CourierSnapshot and reuses
 * ledger for recent transactions. payouts narrows a ledger page to live payouts and works out the
 * next offset, and hubs keeps only active hubs. Every id goes through uuid, so comparisons and map
 * keys use one canonical form.
 */
package com.teldavia.courier.business

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONObject

/** Parses backend JSON responses into operations models. */
object OperationsJson {
    /**
     * Both ids are made canonical before they are compared, so a difference in letter case still
     * matches, and a mismatch fails require.
     */
    fun snapshot(body: String, accountId: String, fetchedAt: Long): CourierSnapshot {
        val json = JSONObject(body)
        require(uuid(json.getString("id")) == uuid(accountId))
        val state = json.getJSONObject("current_state")
        // Without bag_health the bag reads as offline, with no battery level or last-seen time.
        val health = state.objectOrNull("bag_health")
        return CourierSnapshot(
            accountId = uuid(accountId),
            name = json.getString("name"),
            status = json.getString("status"),
            bag = state.objectOrNull("active_custody")?.let { custody ->
                val bag = custody.getJSONObject("bag")
                AssignedBag(
                    uuid(custody.getString("id")),
                    uuid(bag.getString("id")),
                    bag.getString("serial_number"),
                    health?.optBoolean("online", false) == true,
                    health?.takeUnless { it.isNull("battery_pct") }?.getInt("battery_pct")?.coerceIn(0, 100),
                    health?.timeOrNull("last_seen_at"),
                    custody.objectOrNull("required_return_hub")?.getString("name"),
                    custody.timeOrNull("due_at"),
                )
            },
            shift = state.objectOrNull("active_shift")
                ?.let { CurrentShift(uuid(it.getString("id")), checkNotNull(it.timeOrNull("started_at"))) },
            available = json.getJSONObject("earnings").money("available_for_payout"),
            deposit = json.getJSONObject("deposit").money("balance"),
            earnings = ledger(json.getJSONObject("earnings").getJSONArray("recent_transactions")),
            fetchedAt = fetchedAt,
            json.optJSONObject("kpi_30d")?.let {
                WorkSummary(it.getInt("total_shifts"), it.getInt("total_active_minutes"))
                    .also { summary -> require(summary.shifts >= 0 && summary.activeMinutes >= 0) }
            },
            // Active minutes per recent shift, skipping shifts without a value
            (json.optJSONArray("recent_shifts")?.objects() ?: emptyList())
                .filter { !it.isNull("active_minutes") }
                .associate { shift ->
                    uuid(shift.getString("id")) to shift.getInt("active_minutes").also { require(it >= 0) }
                },
        )
    }

    /**
     * Voided items are kept and flagged through voided_at, and occurred_at is required.
     */
    fun ledger(array: JSONArray): List<LedgerEntry> = array.objects().map { item ->
        val raw = item.money("amount")
        // Amounts of type payout and adjustment_debit are negated, so 12.50 becomes -12.50, and
        // other types keep the backend sign.
        val signed = if (item.getString("type") in setOf("payout", "adjustment_debit")) raw.copy(amount = raw.amount.negate()) else raw
        LedgerEntry(
            id = uuid(item.getString("id")),
            type = item.getString("type"),
            money = signed,
            occurredAt = checkNotNull(item.timeOrNull("occurred_at")),
            voided = !item.isNull("voided_at"),
            shiftId = item.textOrNull("shift_id")?.let { uuid(it) },
        )
    }

    /**
     * Keeps only payouts that are not voided, and a payout with a non-positive amount or no
     * currency throws.
     */
    fun payouts(array: JSONArray, offset: Int, availablePence: Long?): PayoutPage {
        val entries = array.objects()
            .filter { it.getString("type") == "payout" && it.isNull("voided_at") }
            .map {
                val money = it.money("amount")
                require(money.amount.signum() > 0 && money.currency != null)
                CourierPayout(uuid(it.getString("id")), checkNotNull(it.timeOrNull("occurred_at")), money)
            }
        // Counts every raw item, not only the kept payouts: offset 100 with 50 items gives 150,
        // and a page shorter than LEDGER_PAGE_SIZE gives null.
        val next = offset + array.length()
        return PayoutPage(entries, if (array.length() == LEDGER_PAGE_SIZE) next else null, availablePence)
    }

    /**
     * Inactive hubs are dropped before their fields are read, so their fields are never checked.
     */
    fun hubs(body: String): List<Hub> = JSONArray(body).objects().filter { it.getString("status") == "active" }.map { hub ->
        val hours = hub.getJSONObject("operating_hours")
        Hub(uuid(hub.getString("id")), hub.getString("name"), hub.getString("address"), hub.getString("phone"), hub.getDouble("geo_lat"), hub.getDouble("geo_lng"), buildMap { for (k in hours.keys()) put(k, hours.getString(k)) })
    }

    /**
     * A blank or null currency becomes null, and the amount keeps its exact decimal form.
     */
    private fun JSONObject.money(key: String) = Money(BigDecimal(getString(key)), textOrNull("currency"))
}
