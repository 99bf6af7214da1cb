package com.peldenia.music.data.remote

interface AppApi {
    /**
     * Takes a nullable etag and returns an HTTP result wrapper rather than a bare DTO.
     */
    suspend fun getCatalog(etag: String?): CatalogHttpResult

    suspend fun getTrack(id: Long): TrackDetailDto
}
