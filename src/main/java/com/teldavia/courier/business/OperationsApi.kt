/*
 * Declares the suspending backend calls for hubs, account details, earnings, deposits, shifts and
 * custody photos. All calls except upload, uploadClosing and conditionPhoto take an access string.
 * Photo uploads take two steps: sign returns the SignedPhoto that upload needs, and signClosing
 * returns the ClosingUpload that uploadClosing needs.
 */
package com.teldavia.courier.business

import java.io.File

import org.json.JSONException

/** HTTP boundary for courier operations. */
interface OperationsApi {
    suspend fun hubs(access: String): String
    suspend fun details(access: String): String
    suspend fun earnings(access: String, offset: Int): List<LedgerEntry>
    suspend fun deposits(access: String): EquipmentDeposits
    suspend fun completedShifts(access: String): List<CompletedShift>
    suspend fun conditions(access: String): List<CustodyCondition>
    suspend fun start(access: String, photos: List<String>, requestId: String, custodyId: String): String
    /**
     * The JSONException declaration makes Java callers handle it, and confirm carries the same
     * declaration.
     */
    @Throws(JSONException::class)
    suspend fun sign(access: String, file: File, custodyId: String): SignedPhoto
    suspend fun upload(signed: SignedPhoto, file: File)
    @Throws(JSONException::class)
    suspend fun confirm(access: String, fileUrl: String)
    suspend fun end(access: String, shiftId: String, inspection: ClosingRequest): String
    suspend fun verification(access: String, shiftId: String): ShiftVerification
    suspend fun conditionPhoto(url: String): ByteArray
    suspend fun signClosing(access: String, shiftId: String, file: File): ClosingUpload
    suspend fun uploadClosing(shiftId: String, signed: ClosingUpload, file: File)
    suspend fun submitClosing(access: String, shiftId: String, inspection: ClosingRequest)
}
