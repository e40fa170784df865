package com.teldavia.courier.business

/**
 * Orders shifts by endedAt ascending.
 */
private class EndedAtComparator:Comparator<CompletedShift>{
    override fun compare(first:CompletedShift,second:CompletedShift)=compareValues(first.endedAt,second.endedAt)
   }
