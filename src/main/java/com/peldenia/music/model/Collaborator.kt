/*
 * Holds one collaborator's id, name, title, bio, photo URL and sort order.
 */
package com.peldenia.music.model

data class Collaborator(
    val id: Long,
    val name: String,
    val title: String,
    val bio: String,
    val photoUrl: String,
    val sortOrder: Int
)
