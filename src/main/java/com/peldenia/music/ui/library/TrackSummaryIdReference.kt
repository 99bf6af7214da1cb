/*
 * Property reference for TrackSummary.id whose get reads the id from the given receiver.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary
import kotlin.jvm.internal.PropertyReference1Impl

private object TrackSummaryIdReference : PropertyReference1Impl(TrackSummary::class.java, "id", "getId()J", 0) {
    override fun get(receiver: Any?): Any? {
        // The cast is unchecked, so a receiver that is not a TrackSummary throws
        // ClassCastException.
        return (receiver as TrackSummary).id
    }
}
