/*
 * Intercepts incoming push notifications and, for those whose additional data carries a
 * "live_notification" object, replaces the default display with one ongoing trip-status
 * notification that each new payload updates in place. Control runs from onNotificationReceived to
 * handleLiveNotification, which branches on the payload's "event": start and update go through
 * buildLiveNotificationUiData to notifyLiveNotification, while dismiss and end either post a final
 * completed notification or cancel. Every post and cancel uses the same notification id, so the
 * newest payload always replaces the previous one. The order id saved in shared preferences on
 * "start" is read back to build the tap deep link and is removed on dismiss or end. Three channels
 * are created once per process before any payload is handled.
 */
package com.landavik.passengerapps

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension
import org.json.JSONObject
import kotlin.math.ceil

/**
 * Holds no instance state; everything shared between calls lives in the companion object or in
 * shared preferences.
 */
class NotificationServiceExtension : INotificationServiceExtension {
    
    companion object {
        private const val LIVE_NOTIFICATION_CHANNEL_ID = "live_notification_channel"
        private const val LIVE_NOTIFICATION_URGENT_CHANNEL_ID = "live_notification_urgent_channel"
        private const val LIVE_NOTIFICATION_ARRIVED_CHANNEL_ID = "live_notification_arrived_channel"
        /**
         * One fixed id for every live and final notification, so notify replaces the existing
         * notification instead of stacking a new one, and cancel removes whichever is showing.
         */
        private const val LIVE_NOTIFICATION_ID = 1001
        private const val PREFS_NAME = "live_notification_prefs"
        private const val PREF_ORDER_ID = "order_id"
        /**
         * Process-wide flag that resets when the process restarts. It is only set on API 26+, so
         * on older devices the check runs on every push but the creation call does nothing.
         */
        private var notificationChannelsCreated = false
        /**
         * Android vibration format in milliseconds: first value is the delay before vibrating,
         * then alternating on and off durations, giving three pulses with no initial delay.
         */
        private val DRIVER_ARRIVED_VIBRATION = longArrayOf(0, 100, 100, 200, 100, 100)
    }

    /**
     * Display values computed once per payload and consumed by createLiveNotificationBuilder;
     * subtitleText is the collapsed line and contentText is only added to the expanded text.
     */
    private data class LiveNotificationUiData(
        val titleText: String,
        val subtitleText: String,
        val contentText: String,
        val channelId: String,
        val priority: Int,
        val shouldAlertOnce: Boolean,
    )
    
    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        val context = event.context
        /**
         * Returning here skips preventDefault, so the SDK's own display of the push is not
         * suppressed.
         */
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager 
            ?: return
        
        /**
         * Channels must exist before posting on API 26+, so this runs before any payload parsing.
         */
        if (!notificationChannelsCreated) {
            createNotificationChannels(notificationManager, context)
        }
        
        val additionalData = event.notification.additionalData
        val liveNotificationData = additionalData?.optJSONObject("live_notification")
        
        /**
         * Pushes without a live_notification object pass through unchanged and keep their default
         * display.
         */
        if (liveNotificationData == null) {
            return
        }
        
        /**
         * Called only after a live payload is confirmed. From here on the push itself is not
         * shown, so a live payload with an unknown or missing event displays nothing at all.
         */
        event.preventDefault()
        
        handleLiveNotification(liveNotificationData, notificationManager, context)
    }

    private fun createNotificationChannels(notificationManager: NotificationManager, context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannels(
                listOf(
                    createNormalChannel(context),
                    createUrgentChannel(context),
                    createArrivedChannel(context)
                )
            )
            notificationChannelsCreated = true
        }
    }

    private fun handleLiveNotification(
        liveNotificationData: JSONObject,
        notificationManager: NotificationManager,
        context: Context
    ) {
        val event = liveNotificationData.optString("event", "")
        val eventUpdatesObject = liveNotificationData.optJSONObject("event_updates")
        val eventUpdatesData = eventUpdatesObject?.optJSONObject("data")
        val eventAttributesData = liveNotificationData
            .optJSONObject("event_attributes")
            ?.optJSONObject("data")

        // Runs before the branch so a "start" payload's deep link already uses its own order id
        // when showLiveNotification builds the intent.
        persistOrderIdIfPresent(event, eventAttributesData, context)

        if (isStartOrUpdate(event)) {
            // A start or update without event_updates.data shows nothing, and the return still
            // keeps it out of the dismiss branch.
            eventUpdatesData?.let {
                showLiveNotification(event, it, notificationManager, context)
            }
            return
        }

        if (isDismissOrEnd(event)) {
            // eventUpdatesData may be null here, in which case handleDismissOrEnd cancels the
            // notification.
            handleDismissOrEnd(eventUpdatesData, notificationManager, context)
        }
    }

    private fun showLiveNotification(
        event: String,
        eventUpdatesData: JSONObject,
        notificationManager: NotificationManager,
        context: Context
    ) {
        val notificationUi = buildLiveNotificationUiData(event, eventUpdatesData, context)
        notifyLiveNotification(notificationUi, notificationManager, context)
    }

    private fun notifyLiveNotification(
        notificationUi: LiveNotificationUiData,
        notificationManager: NotificationManager,
        context: Context
    ) {
        val pendingIntent = buildDeepLinkIntent(context)
        val builder = createLiveNotificationBuilder(context, notificationUi, pendingIntent)
        notificationManager.notify(LIVE_NOTIFICATION_ID, builder.build())
    }

    private fun isStartOrUpdate(event: String): Boolean = event == "start" || event == "update"

    private fun isDismissOrEnd(event: String): Boolean = event == "dismiss" || event == "end"

    private fun buildLiveNotificationUiData(
        event: String,
        eventUpdatesData: JSONObject,
        context: Context
    ): LiveNotificationUiData {
        // The effective status is derived first because texts, address, channel and alert-once all
        // depend on it. Example: raw "underway" with etaSeconds 15 becomes "driverArrived", giving
        // the arrived channel, the driver-arrived texts and alerting on every update.
        val rawStatus = eventUpdatesData.optString("status", "")
        val etaSeconds = getEtaSeconds(eventUpdatesData)
        val status = getEffectiveStatus(rawStatus, etaSeconds)
        val vehicle = eventUpdatesData.optJSONObject("vehicle")
        val registrationNumber = vehicle?.optString("registrationNumber", "") ?: ""
        val driverName = eventUpdatesData.optString("driverName", "")
        val pickup = formatAddress(eventUpdatesData.optJSONObject("pickup"))
        val destination = formatAddress(eventUpdatesData.optJSONObject("destination"))
        val (titleText, subtitleText) = getStatusTexts(status, etaSeconds, context)
        val addressText = getAddressText(status, pickup, destination)
        val contentText = buildContentText(registrationNumber, driverName, addressText)
        val (channelId, priority) = getChannelAndPriority(status, event)
        return LiveNotificationUiData(
            titleText = titleText,
            subtitleText = subtitleText,
            contentText = contentText,
            channelId = channelId,
            priority = priority,
            shouldAlertOnce = shouldAlertOnce(status, event),
        )
    }

    /**
     * Routine updates are silent: no sound, no vibration and no badge.
     */
    private fun createNormalChannel(context: Context): NotificationChannel {
        return createNotificationChannel(
            LIVE_NOTIFICATION_CHANNEL_ID,
            context.getString(R.string.live_notification_channel_trip_updates),
            importance = NotificationManager.IMPORTANCE_DEFAULT,
            showBadge = false,
            enableVibration = false,
            disableSound = true
        )
    }

    private fun createUrgentChannel(context: Context): NotificationChannel {
        return createNotificationChannel(
            LIVE_NOTIFICATION_URGENT_CHANNEL_ID,
            context.getString(R.string.live_notification_channel_driver_on_way),
            importance = NotificationManager.IMPORTANCE_HIGH,
            showBadge = true,
            enableVibration = true,
            vibrationPattern = longArrayOf(0, 250, 250, 250)
        )
    }

    private fun createArrivedChannel(context: Context): NotificationChannel {
        return createNotificationChannel(
            LIVE_NOTIFICATION_ARRIVED_CHANNEL_ID,
            context.getString(R.string.live_notification_channel_driver_arrived),
            importance = NotificationManager.IMPORTANCE_HIGH,
            showBadge = true,
            enableVibration = true,
            vibrationPattern = DRIVER_ARRIVED_VIBRATION
        )
    }

    private fun createNotificationChannel(
        channelId: String,
        name: String,
        importance: Int,
        showBadge: Boolean,
        enableVibration: Boolean,
        vibrationPattern: LongArray? = null,
        disableSound: Boolean = false
    ): NotificationChannel {
        // NotificationChannel requires API 26; this is only reached through the SDK_INT check in
        // createNotificationChannels.
        return NotificationChannel(channelId, name, importance).apply {
            setShowBadge(showBadge)
            this.enableVibration(enableVibration)
            // A null pattern leaves the channel's default vibration pattern in place.
            vibrationPattern?.let { pattern -> this.vibrationPattern = pattern }
            // Clearing the sound removes the default notification sound from this channel.
            if (disableSound) setSound(null, null)
        }
    }

    /**
     * Collapsed view shows the subtitle; expanded view shows subtitle plus content on a second
     * line when content is non-empty. Ongoing with no auto-cancel keeps it until replaced or
     * cancelled. setPriority only matters before API 26; on newer devices the channel importance
     * decides.
     */
    private fun createLiveNotificationBuilder(
        context: Context,
        notificationUi: LiveNotificationUiData,
        pendingIntent: PendingIntent?
    ): NotificationCompat.Builder =
        NotificationCompat.Builder(context, notificationUi.channelId)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(notificationUi.titleText)
            .setContentText(notificationUi.subtitleText)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    if (notificationUi.contentText.isNotEmpty())
                        "${notificationUi.subtitleText}\n${notificationUi.contentText}"
                    else
                        notificationUi.subtitleText
                ).setBigContentTitle(notificationUi.titleText)
            )
            .setOngoing(true)
            .setOnlyAlertOnce(notificationUi.shouldAlertOnce)
            .setAutoCancel(false)
            .setPriority(notificationUi.priority)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(pendingIntent)

    private fun persistOrderIdIfPresent(
        event: String,
        eventAttributesData: JSONObject?,
        context: Context
    ) {
        // Only "start" records an order id; updates keep whichever id is already stored.
        if (event != "start") return
        // orEmpty covers missing attributes; an empty id leaves any earlier stored id in place.
        val orderId = eventAttributesData?.optString("orderId", "").orEmpty()
        if (orderId.isEmpty()) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_ORDER_ID, orderId)
            .apply()
    }

    private fun handleDismissOrEnd(
        eventUpdatesData: JSONObject?,
        notificationManager: NotificationManager,
        context: Context
    ) {
        // Only a "completed" status with data shows the final notification; any other status, or
        // no data, cancels. The order id is cleared in both cases, so later taps fall back to the
        // launcher intent.
        val status = eventUpdatesData?.optString("status", "").orEmpty()
        if (status == "completed" && eventUpdatesData != null) {
            showFinalNotification(eventUpdatesData, notificationManager, context)
        } else {
            notificationManager.cancel(LIVE_NOTIFICATION_ID)
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(PREF_ORDER_ID)
            .apply()
    }

    private fun getEtaSeconds(eventUpdatesData: JSONObject): Int? {
        // isNull is true for both a missing key and JSON null, giving null. Otherwise optInt
        // coerces numeric strings and doubles and yields 0 for non-numeric values, which
        // formatMinutes shows as the dash text.
        return if (eventUpdatesData.isNull("etaSeconds")) null else eventUpdatesData.optInt("etaSeconds")
    }

    private fun getAddressText(
        status: String,
        pickup: String,
        destination: String
    ): String {
        // Once the customer is aboard the destination is shown; every other status shows the
        // pickup.
        return if (status == "withCustomer") destination else pickup
    }

    /**
     * Separators are only added when something precedes them. Example: registration "R1", driver
     * "D", address "Main 5" gives "R1 · D — Main 5"; with no registration it gives "D — Main 5".
     */
    private fun buildContentText(registrationNumber: String, driverName: String, addressText: String): String =
        buildString {
            if (registrationNumber.isNotEmpty()) append(registrationNumber)
            if (driverName.isNotEmpty()) {
                if (isNotEmpty()) append(" · ")
                append(driverName)
            }
            if (addressText.isNotEmpty()) {
                if (isNotEmpty()) append(" — ")
                append(addressText)
            }
        }

    private fun getChannelAndPriority(status: String, event: String): Pair<String, Int> {
        // A start event is urgent whatever its status, so the first notification of a trip always
        // alerts loudly.
        val isUrgent = event == "start" || status == "underway"
        val isArrived = status == "driverArrived"
        val channelId = when {
            // Arrived is checked first, so a start payload whose status is driverArrived still
            // goes to the arrived channel.
            isArrived -> LIVE_NOTIFICATION_ARRIVED_CHANNEL_ID
            isUrgent -> LIVE_NOTIFICATION_URGENT_CHANNEL_ID
            else -> LIVE_NOTIFICATION_CHANNEL_ID
        }
        val priority = when {
            isArrived || isUrgent -> NotificationCompat.PRIORITY_HIGH
            else -> NotificationCompat.PRIORITY_DEFAULT
        }
        return channelId to priority
    }

    private fun shouldAlertOnce(status: String, event: String): Boolean {
        // Underway updates after the start alert only once, so repeated ETA changes update
        // silently while the notification stays visible.
        return status == "underway" && event != "start"
    }

    private fun buildDeepLinkIntent(context: Context): PendingIntent? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val orderId = prefs.getString(PREF_ORDER_ID, null)
        // With a stored order id the booking deep link is restricted to this package; otherwise
        // the launcher intent is used, and if none exists the function returns null and the
        // notification has no tap action.
        val intent = when {
            orderId != null -> {
                val uri = Uri.parse("taxiskane://booking/$orderId")
                Intent(Intent.ACTION_VIEW, uri).apply {
                    setPackage(context.packageName)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
            }
            else -> {
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
            }
        } ?: return null
        // FLAG_IMMUTABLE is required for PendingIntents when targeting API 31+.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun showFinalNotification(
        eventUpdatesData: JSONObject,
        notificationManager: NotificationManager,
        context: Context
    ) {
        val destination = formatAddress(eventUpdatesData.optJSONObject("destination"))
        // This runs before handleDismissOrEnd removes the stored order id, so the final
        // notification still links to the booking.
        val pendingIntent = buildDeepLinkIntent(context)

        val rateTripText = if (destination.isNotEmpty()) {
            context.getString(R.string.live_notification_rate_trip_to, destination)
        } else {
            context.getString(R.string.live_notification_rate_trip_generic)
        }

        // Uses the silent normal channel; not ongoing and auto-cancelling, so the user can swipe
        // it away or dismiss it by tapping.
        val builder = NotificationCompat.Builder(context, LIVE_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(context.getString(R.string.live_notification_trip_completed))
            .setContentText(rateTripText)
            .setOngoing(false)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(pendingIntent)

        notificationManager.notify(LIVE_NOTIFICATION_ID, builder.build())
    }

    private fun getStatusTexts(status: String, etaSeconds: Int?, context: Context): Pair<String, String> {
        return when (status) {
            "underway" -> {
                // A missing ETA shows the dash text, as formatMinutes also does for zero or
                // negative seconds.
                val minutesText = if (etaSeconds != null) {
                    formatMinutes(etaSeconds, context)
                } else {
                    context.getString(R.string.live_notification_dash_min)
                }
                context.getString(R.string.live_notification_arriving_in) to minutesText
            }
            "driverArrived" -> {
                context.getString(R.string.live_notification_driver_arrived) to context.getString(R.string.live_notification_go_to_pickup)
            }
            "withCustomer" -> {
                context.getString(R.string.live_notification_trip_started) to context.getString(R.string.live_notification_heading_to_destination)
            }
            "noShow" -> {
                context.getString(R.string.live_notification_no_show) to context.getString(R.string.live_notification_no_show)
            }
            "pending" -> {
                context.getString(R.string.live_notification_looking_for_car) to context.getString(R.string.live_notification_searching)
            }
            "searchingNewCab" -> {
                context.getString(R.string.live_notification_finding_new_car) to context.getString(R.string.live_notification_searching)
            }
            "deleted" -> {
                context.getString(R.string.live_notification_booking_cancelled) to context.getString(R.string.live_notification_booking_cancelled)
            }
            else -> {
                context.getString(R.string.live_notification_looking_for_car) to context.getString(R.string.live_notification_searching)
            }
        }
    }

    private fun getEffectiveStatus(status: String, etaSeconds: Int?): String {
        // The threshold is inclusive: an ETA of exactly 20 seconds counts as arrived, 21 does not.
        return if (status == "underway" && etaSeconds != null && etaSeconds <= 20) {
            "driverArrived"
        } else {
            status
        }
    }

    private fun formatAddress(addressObj: JSONObject?): String {
        if (addressObj == null) return ""
        val street = addressObj.optString("streetName", "")
        val number = addressObj.optString("streetNumber", "")
        // Example: street "Main" and number "5" give "Main 5"; only a number gives "5"; neither
        // gives an empty string.
        return buildString {
            if (street.isNotEmpty()) append(street)
            if (number.isNotEmpty()) {
                if (isNotEmpty()) append(" ")
                append(number)
            }
        }
    }

    private fun formatMinutes(seconds: Int, context: Context): String {
        if (seconds <= 0) return context.getString(R.string.live_notification_dash_min)
        // Rounds up, so 61 s gives 2 min, 60 s gives 1 min and 1 s gives 1 min; a positive ETA
        // never shows 0 minutes.
        val mins = ceil(seconds / 60.0).toInt()
        return context.getString(R.string.live_notification_min_format, mins)
    }
}
