package com.teldavia.courier.tracking

/** Holds at most one draft; writing null deletes it. */
interface TrackingStore {
    fun read(): TrackingDraft?
    fun write(draft: TrackingDraft?)
}
