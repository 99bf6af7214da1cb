package com.peldenia.music.ui.library

object DefaultItemContentType : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        // Ignores the item and always gives null as its content type.
        return null
    }
}
