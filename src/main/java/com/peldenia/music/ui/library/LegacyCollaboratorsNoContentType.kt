package com.peldenia.music.ui.library

object LegacyCollaboratorsNoContentType : (Any?) -> Nothing? {
    /**
     * Always null, whatever the item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
