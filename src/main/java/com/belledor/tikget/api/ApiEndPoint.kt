/*
 * Declares Retrofit GET calls that each return an RxJava Single, for keyword search, trending
 * feeds and single-video lookups against two hosts. One host's base comes from RemoteConfigHelper,
 * and those calls send an Authorization header. The other calls use a fixed host with key headers.
 * Each URL is a default @Url argument, evaluated again on every call that omits it.
 */
package com.belledor.tikget.api

import com.belledor.tikget.data.linken.HeaderData
import com.belledor.tikget.data.linken.LinkenData
import com.belledor.tikget.data.tiktok.TiktokData
import com.belledor.tikget.data.tiktok.TiktokDataList
import com.belledor.tikget.util.RemoteConfigHelper
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiEndPoint {
    /**
     * The page number goes out as the max query, appended after search and type.
     */
    @Headers("Authorization: YOUR_AUTH_TOKEN")
    @GET
    fun search(@Url url: String = RemoteConfigHelper.getValueString("android_tikget_main_host")
            + "/api/tikmate/",
               @Query("search") keyword: String,
               @Query("type") type: String,
               @Query("max") page: Int): Single<LinkenData>

    /**
     * search and type are fixed inside the default URL, so Retrofit appends only max; page 3 gives
     * ...?search=trend&type=trendingPro&max=3.
     */
    @Headers("Authorization: YOUR_AUTH_TOKEN")
    @GET
    fun getTrending(@Url url: String = RemoteConfigHelper.getValueString("android_tikget_main_host")
            + "/api/tikmate/?search=trend&type=trendingPro", @Query("max") page: Int): Single<LinkenData>

    /**
     * count defaults to 18, and paging works by advancing offset.
     */
    @Headers("X-RapidAPI-Key: YOUR_RAPIDAPI_KEY",
            "X-RapidAPI-Host: tokapi-mobile-version.p.rapidapi.com")
    @GET
    fun searchTok(@Url url: String = "https://tokapi-mobile-version.p.rapidapi.com/v1/search/post",
               @Query("keyword") keyword: String,
               @Query("count") count: Int = 18,
               @Query("offset") offset: Int): Single<TiktokDataList>

    /**
     * Takes no paging input; the defaults request region US with pull_type 0.
     */
    @Headers("X-RapidAPI-Key: YOUR_RAPIDAPI_KEY",
            "X-RapidAPI-Host: tokapi-mobile-version.p.rapidapi.com")
    @GET
    fun getTrendingTok(@Url url: String = "https://tokapi-mobile-version.p.rapidapi.com/v1/feed/recommended",
                    @Query("region") region: String = "US", @Query("pull_type") pullType: Int = 0): Single<TiktokDataList>

    /**
     * type and max are fixed in the URL, and the video path is sent as search.
     */
    @Headers("Authorization: YOUR_AUTH_TOKEN")
    @GET
    fun getVideoInfoLinken(@Url url: String = RemoteConfigHelper.getValueString("android_tikget_main_host")
            + "/api/tikmate/?type=urlPro&max=0", @Query("search") path: String): Single<LinkenData>

    @Headers("Authorization: YOUR_AUTH_TOKEN")
    @GET
    fun getHeaderVideoInfoLinken(@Url url: String = RemoteConfigHelper.getValueString("android_tikget_main_host")
            + "/api/tikmate/?type=api", @Query("search") path: String): Single<HeaderData>

    /**
     * Has neither a default URL nor fixed headers, so the caller supplies the full URL and every
     * header through the map.
     */
    @GET
    fun getVideoInfoTiktok(@Url url: String, @HeaderMap headers: MutableMap<String, String>): Single<TiktokData>

    @Headers("X-RapidAPI-Key: YOUR_RAPIDAPI_KEY",
            "X-RapidAPI-Host: tokapi-mobile-version.p.rapidapi.com")
    @GET
    fun getVideoTok(@Url url: String = "https://tokapi-mobile-version.p.rapidapi.com/v1/post",
                      @Query("video_url") videoUrl: String): Single<TiktokData>
}
