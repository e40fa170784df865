package com.teldavia.courier.business

/**
 * Orders shifts by endedAt ascending; compareValues puts a null endedAt before any set value.
 */
private class EndedAtComparator:Comparator<CompletedShift>{
    override fun compare(first:CompletedShift,second:CompletedShift)=compareValues(first.endedAt,second.endedAt)
   }
