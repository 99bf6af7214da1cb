package com.peldenia.music.ui.library

object LegacyCollaboratorsNoKey : (Any?) -> Nothing? {
    /**
     * Always null, whatever the item, so no key is supplied.
     */
    override fun invoke(item: Any?): Nothing? = null
}
