package com.peldenia.music.ui.tablet

/**
 * Every item, including null, maps to a null content type.
 */
private object NoItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
