/*
 * Fetches the Meta organic status and then the post list, in that order, into Compose states. Only
 * the first post is kept as the latest.
 */
package com.example

import androidx.compose.runtime.MutableState

import com.example.network.NetworkModule
import com.example.network.MetaOrganicPostModel
import com.example.network.MetaOrganicStatusResponse

suspend fun refreshMetaOrganicData(
    status: MutableState<MetaOrganicStatusResponse?>,
    latestPost: MutableState<MetaOrganicPostModel?>,
    isLoading: MutableState<Boolean>
) {
    try {
        val api = NetworkModule.provideHostingerVpsApiService()
        val statusResp = api.getMetaOrganicStatus()
        // The status is only overwritten on success with a body, so a failed call keeps the
        // previous value.
        if (statusResp.isSuccessful && statusResp.body() != null) {
            status.value = statusResp.body()
        }
        val postsResp = api.getMetaOrganicPosts()
        if (postsResp.isSuccessful) {
            // A successful response with no body or no posts sets latestPost to null.
            latestPost.value = postsResp.body()?.posts?.firstOrNull()
        }
    } catch (ex: Exception) { // Errors are ignored; the loading flag is still cleared
    } finally {
        // This runs even if the status call throws. In that case the posts call is skipped.
        isLoading.value = false
    }
}
