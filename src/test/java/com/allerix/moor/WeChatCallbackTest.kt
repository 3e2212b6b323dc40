/*
 * Starts each of the two WeChat callback activities with no intent data and expects each to be
 * finishing once setup returns, so neither stays open.
 */
package com.allerix.moor

import com.allerix.moor.wxapi.WXEntryActivity
import com.allerix.moor.wxapi.WXPayEntryActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 19: WeChat's callbacks are handed to fluwx, which finishes the activity. */
@RunWith(RobolectricTestRunner::class)
class WeChatCallbackTest {
    @Test
    fun callbackActivitiesStartAndFinish() {
        // setup runs create, start and resume before isFinishing is read.
        assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().isFinishing)
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get().isFinishing)
    }
}
