/*
 * Builds one Retrofit client for ApiEndPoint, with Gson parsing and RxJava2 Singles, and exposes
 * search and trending as Singles of feed items. The host is read from Remote Config when the
 * interactor is constructed, so RemoteConfigHelper.init has to run first; MainActivity and
 * AppInteractorTest both do so.
 */
package com.belledor.tikget.interactor

import android.content.Context
import com.belledor.tikget.api.ApiEndPoint
import com.belledor.tikget.data.linken.ItemLinkenInfo
import com.belledor.tikget.util.RemoteConfigHelper
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class AppInteractor(context: Context) {
    // The server's type words for search types 0, 1 and 2.
    private val searchTypes = listOf("challenge", "user", "music")

    // Every endpoint passes a full URL, so the base URL only has to be valid.
    private val api = Retrofit.Builder()
        .baseUrl(RemoteConfigHelper.getValueString("android_tikget_main_host") + "/")
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(ApiEndPoint::class.java)

    /**
     * type indexes searchTypes, so 1 sends "user" and a type outside 0 to 2 throws
     * IndexOutOfBoundsException.
     */
    fun getSearch(type: Int, keyword: String, page: Int): Single<List<ItemLinkenInfo>> =
        api.search(keyword = keyword, type = searchTypes[type], page = page).map { it.items.orEmpty() }

    fun getTrending(page: Int, isInit: Boolean, isLoadMore: Boolean): Single<List<ItemLinkenInfo>> =
        api.getTrending(page = page).map { it.items.orEmpty() }
}
