/*
 * Wires every placed home-screen widget so that a tap on its image starts FlashlightService in
 * toggle mode. For each id in onUpdate it builds a service intent, wraps it in a PendingIntent and
 * pushes new RemoteViews carrying that click handler to the widget manager.
 */
package com.tortario.flashlight

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class FlashlightWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val intent = Intent(context, FlashlightService::class.java)
            intent.putExtra(FlashlightService.modeExtra, FlashlightService.modeToggle)
            // The id tells the service which widget to redraw; without it the service falls back
            // to widget 0, as the tests' setup shows.
            intent.putExtra(FlashlightService.idExtra, appWidgetId)
            // The widget id as request code keeps one PendingIntent per widget.
            val pendingIntent = PendingIntent.getService(context, appWidgetId, intent, 0)
            val views = RemoteViews(context.packageName, R.layout.widget_flashlight)
            views.setOnClickPendingIntent(R.id.widgetImg, pendingIntent)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
