package com.teldavia.courier.business

// A shift that has not ended yet is ended with the closing request; an ended one gets the closing submitted.
internal suspend fun submitVerifiedShift(token: String, verification: ShiftVerification, repository: ClosingInspectionRepository, shift: String, request: ClosingRequest): Any? = if(verification.endedAt==null) repository.api.end(token,shift,request)
else repository.api.submitClosing(token,shift,request)
