package com.landavik.passengerapps.widget

/**
 * Medium Quick Book widget; uses the medium layout with the brand logo.
 */
class QuickBookWidgetProviderMedium : QuickBookWidgetProvider()
