/*
 * Runs the notification service extension under Robolectric, building OneSignal received events
 * from JSON payloads. It reads back the notification posted with id 1001 through the shadow
 * NotificationManager. Before each test, a static channel flag is reset by reflection, so each
 * test creates its channels again. The tests check that start and update events replace one
 * ongoing notification, that end events complete or remove it, and the title and text rules for
 * ETA and addresses.
 */
package com.landavik.passengerapps

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.onesignal.core.internal.time.impl.Time
import com.onesignal.notifications.internal.NotificationReceivedEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationServiceExtensionTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The shadow of this manager records posted notifications and channels for the assertions.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    @Before
    fun newProcess() {
        // The channel flag lives for the process; each test starts as a new process would.
        NotificationServiceExtension::class.java.getDeclaredField("notificationChannelsCreated")
            .apply { isAccessible = true }.setBoolean(null, false)
    }

    /** Delivers a push the way OneSignal does, with [live] as the live_notification data. */
    private fun push(live: JSONObject?): NotificationReceivedEvent {
        val custom = JSONObject().put("i", "push-id")
        // With live set to null, the payload carries no additional data, which makes a plain push.
        if (live != null) custom.put("a", JSONObject().put("live_notification", live))
        // custom is stored as its JSON string rather than as a nested object.
        val payload = JSONObject().put("custom", custom.toString()).put("alert", "text")
        val event = NotificationReceivedEvent(
            context, com.onesignal.notifications.internal.Notification(payload, Time()))
        // Each push uses a new extension instance, so anything expected to carry over between
        // pushes, such as the order id in the link, must be kept outside the instance.
        NotificationServiceExtension().onNotificationReceived(event)
        return event
    }

    /**
     * A null eta is sent as JSONObject.NULL, so the key is present but null. orderId defaults to
     * an empty string, so updates carry no order id of their own.
     */
    private fun live(event: String, status: String, eta: Int? = null, orderId: String? = null) =
        JSONObject().put("event", event)
            .put("event_updates", JSONObject().put("data", JSONObject().put("status", status)
                .put("etaSeconds", eta ?: JSONObject.NULL)
                .put("vehicle", JSONObject().put("registrationNumber", "ABC123"))
                .put("driverName", "Eva")
                .put("pickup", JSONObject().put("streetName", "Storgatan").put("streetNumber", "5"))
                .put("destination", JSONObject().put("streetName", "Lilla torg"))))
            .put("event_attributes", JSONObject().put("data", JSONObject().put("orderId", orderId ?: "")))

    /**
     * Every live notification in these tests is read from this one id.
     */
    private fun shown(): Notification = shadowOf(manager).getNotification(1001)
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun Notification.link() = shadowOf(contentIntent).savedIntent.data.toString()
    /**
     * Infix and binds tighter than !=, so this tests the masked bit.
     */
    private fun Notification.alertsOnce() = flags and Notification.FLAG_ONLY_ALERT_ONCE != 0

    @Test
    fun startAndUpdatesReplaceOneOngoingNotification() {
        val plain = push(null)
        // A plain push is left for the default display, but it still triggers channel creation,
        // which is why three channels exist afterwards.
        assertFalse(plain.isPreventDefault)
        assertEquals(3, shadowOf(manager).notificationChannels.size)

        // A live start suppresses the default display and posts the extension's own notification.
        assertTrue(push(live("start", "pending", orderId = "42")).isPreventDefault)
        assertEquals("Looking for a car", shown().title())
        assertEquals("live_notification_urgent_channel", shown().channelId)
        // The pending state alerts on every post.
        assertFalse(shown().alertsOnce())
        assertTrue(shown().flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The order id from the start event goes into the notification's link.
        assertEquals("taxiskane://booking/42", shown().link())

        push(live("update", "underway", eta = 125))
        assertEquals("Arriving in", shown().title())
        // 125 seconds rounds up to 3 minutes.
        assertEquals("3 min", shown().text())
        assertEquals("ABC123 · Eva — Storgatan 5",
            shown().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().lines()[1])
        // Updates in the same state post quietly, with the alert-once flag set.
        assertTrue(shown().alertsOnce())

        push(live("update", "underway", eta = 20))
        // An ETA of 20 seconds switches the notification to the arrived state, on its own channel,
        // and it alerts again.
        assertEquals("Your driver has arrived", shown().title())
        assertEquals("live_notification_arrived_channel", shown().channelId)
        assertFalse(shown().alertsOnce())
        // All posts so far replaced the same notification.
        assertEquals(1, shadowOf(manager).allNotifications.size)
        // This update carried an empty order id, yet the link keeps 42.
        assertEquals("taxiskane://booking/42", shown().link())

        // Channels are created once per process: a deleted one is not made again.
        manager.deleteNotificationChannel("live_notification_channel")
        push(live("update", "withCustomer"))
        // The flag was already set by the earlier pushes, so channels are not created again after
        // one is deleted.
        assertNull(manager.getNotificationChannel("live_notification_channel"))
    }

    @Test
    fun completedTripLeavesSummaryAndOtherEndsCancel() {
        push(live("start", "pending", orderId = "7"))
        // The destination street from the event updates appears in the summary text.
        push(live("end", "completed"))
        assertEquals("Trip completed", shown().title())
        assertEquals("Rate your trip to Lilla torg", shown().text())
        assertTrue(shown().flags and Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals("taxiskane://booking/7", shown().link())
        // Completion clears the stored order id.
        assertNull(context.getSharedPreferences("live_notification_prefs", 0).getString("order_id", null))

        push(live("start", "pending", orderId = "8"))
        push(live("dismiss", "deleted"))
        // A dismiss with the deleted status removes the notification instead of replacing it.
        assertNull(shadowOf(manager).getNotification(1001))
    }

    @Test
    fun textRules() {
        fun update(eta: Int?, status: String = "underway"): Notification {
            push(live("update", status, eta = eta)); return shown()
        }
        // 61 seconds rounds up to 2 min, while exactly 60 seconds gives 1 min.
        assertEquals("2 min", update(61).text())
        assertEquals("1 min", update(60).text())
        // With no ETA, a dash stands in for the number.
        assertEquals("– min", update(null).text())
        // 21 seconds still counts as arriving, while 20 seconds counted as arrived, so the switch
        // happens between the two.
        assertEquals("Arriving in", update(21).title())
        assertEquals("Heading to your destination", update(null, "withCustomer").text())
        // After pickup the content shows the destination; a street without number stands alone.
        assertEquals("ABC123 · Eva — Lilla torg",
            shown().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().lines()[1])
        // A payload with no vehicle, driver or pickup street, to show which parts of the big text
        // remain.
        push(JSONObject().put("event", "update").put("event_updates", JSONObject().put("data",
            JSONObject().put("status", "pending").put("pickup", JSONObject().put("streetNumber", "9")))))
        // The big text is a status line and a detail line; here the detail line holds only the
        // street number.
        assertEquals("Searching…\n9", shown().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }
}
