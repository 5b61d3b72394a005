package com.belledor.tikget

import android.os.Looper
import com.belledor.tikget.ui.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer
import java.net.BindException

// Starts the API replacement once, on the port of the host setting, and MainActivity under Robolectric.
object TestSupport {
    init {
        try {
            ApiServer.start(8765)
        } catch (ex: BindException) {
            // Already serving, from an earlier sandbox.
        }
    }

    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // Runs the main looper until the condition holds, while the network and io threads work.
    fun idleUntil(condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met")
    }
}
