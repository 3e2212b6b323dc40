package com.allerix.moor.widget

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules of WidgetDataManager that the daily refresh rests on. */
@RunWith(RobolectricTestRunner::class)
class WidgetDataRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun refreshIsDueUnlessPinnedOrRotatedByTheAppToday() {
        assertTrue(WidgetDataManager.shouldRefreshToday(app))
        WidgetDataManager.savePinned(app, true)
        assertFalse(WidgetDataManager.shouldRefreshToday(app))
        WidgetDataManager.savePinned(app, false)

        WidgetDataManager.saveLastRotateSource(app, "app")
        WidgetDataManager.saveLastRotateDate(app, System.currentTimeMillis())
        assertFalse(WidgetDataManager.shouldRefreshToday(app))
        WidgetDataManager.saveLastRotateDate(app, System.currentTimeMillis() - day)
        assertTrue(WidgetDataManager.shouldRefreshToday(app))

        WidgetDataManager.saveLastRotateSource(app, "widget")
        WidgetDataManager.saveLastRotateDate(app, System.currentTimeMillis())
        assertTrue(WidgetDataManager.shouldRefreshToday(app))
    }

    @Test
    fun refreshDataRotatesOnlyAnUnpinnedQueueOfSeveralItems() {
        WidgetDataManager.saveItems(app, listOf(MindfulnessItem("A", "a")))
        assertEquals("A", WidgetDataManager.refreshData(app)?.id)
        assertNull(WidgetDataManager.getLastRotateDate(app))

        WidgetDataManager.saveItems(app, listOf("A", "B", "C").map { MindfulnessItem(it, it) })
        WidgetDataManager.savePinned(app, true)
        assertEquals("A", WidgetDataManager.refreshData(app)?.id)
        WidgetDataManager.savePinned(app, false)
        assertEquals("B", WidgetDataManager.refreshData(app)?.id)
        assertEquals(listOf("B", "C", "A"), WidgetDataManager.loadItems(app).map { it.id })
        assertEquals("widget", WidgetDataManager.getLastRotateSource(app))
        assertTrue(WidgetDataManager.getCurrentImageName(app).matches(Regex("mind_widget_0[1-8]")))

        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.mindfulness_items", "not json").commit()
        assertNull(WidgetDataManager.refreshData(app))
    }
}
