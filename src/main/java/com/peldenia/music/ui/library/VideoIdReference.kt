/*
 * Property reference to VideoSummary.id whose get casts its receiver to VideoSummary and returns
 * the id.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.VideoSummary
import kotlin.jvm.internal.PropertyReference1Impl

internal object VideoIdReference : PropertyReference1Impl(VideoSummary::class.java, "id", "getId()J", 0) {
    override operator fun get(receiver: Any?): Any? = (receiver as VideoSummary).id
}
