package com.peldenia.music.ui.tablet

/**
 * Every item, including null, maps to a null key.
 */
private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
