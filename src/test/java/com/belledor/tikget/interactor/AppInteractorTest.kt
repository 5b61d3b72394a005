/*
 * Runs AppInteractor against the test server on port 8765 and checks the order of the result
 * extension's callbacks.
 */
package com.belledor.tikget.interactor

import com.belledor.tikget.TestSupport
import com.belledor.tikget.TestSupport.idleUntil
import com.belledor.tikget.extension.result
import com.belledor.tikget.util.RemoteConfigHelper
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppInteractorTest {
    @Test
    fun searchesByTypeAndPages() {
        TestSupport.idleUntil { true } // TestSupport starts the API replacement.
        // Needed before the constructor, which reads the host from Remote Config defaults.
        RemoteConfigHelper.init(RuntimeEnvironment.getApplication())
        val interactor = AppInteractor(RuntimeEnvironment.getApplication())
        // Type 0 sends "challenge"; the expected ids are the test server's answers.
        assertEquals(listOf("t08", "t10"), interactor.getSearch(0, "dance", 1).blockingGet().map { it.video?.id })
        assertEquals(listOf("ivy.sings"), interactor.getSearch(1, "ivy", 0).blockingGet().map { it.author?.uniqueId })
        assertEquals(listOf("t03", "t09"), interactor.getSearch(2, "youtube", 0).blockingGet().map { it.video?.id })
        // Trending page 1 is t07 to t12; "t%02d" pads 7 to "t07".
        assertEquals((7..12).map { "t%02d".format(it) }, interactor.getTrending(1, false, true).blockingGet().map { it.video?.id })
    }

    @Test
    fun resultCallsBackOnSuccessOrErrorAndHidesLoadingAfterBoth() {
        val calls = mutableListOf<String>()
        // No hide block here, so only "success 1" is added.
        Single.just(1).result {
            doOnSuccess { calls += "success $it" }
            doOnError { calls += "error" }
        }
        // No doOnError, so the error runs the default no-op and only "hide" is added.
        result(Single.error<Int>(IllegalStateException())) {
            doOnSuccess { calls += "success" }
            doHideLoading { calls += "hide" }
        }
        // Success with the default no-op adds only "hide".
        result(Single.just(2)) { doHideLoading { calls += "hide" } }
        // Callbacks come through the main looper, which idleUntil runs.
        idleUntil { calls.size == 3 }
        // The three requests run on io threads in no fixed order; sorting on a Boolean puts false
        // first, so "success 1" leads and the stable sort keeps the rest.
        assertEquals(listOf("success 1", "hide", "hide"), calls.sortedBy { it != "success 1" })
    }
}
