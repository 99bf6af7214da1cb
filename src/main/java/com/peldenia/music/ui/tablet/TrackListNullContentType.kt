package com.peldenia.music.ui.tablet

// Default `contentType` for the track list: every item maps to null.
private object TrackListNullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so even a null item maps to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
