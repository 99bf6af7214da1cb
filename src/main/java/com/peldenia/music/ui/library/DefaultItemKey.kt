package com.peldenia.music.ui.library

object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        // Ignores the item and always gives null as its key.
        return null
    }
}
