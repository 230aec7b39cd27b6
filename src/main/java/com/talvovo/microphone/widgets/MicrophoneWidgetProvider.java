package com.talvovo.microphone.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import app.work.livemicrophone.R;

import com.talvovo.microphone.MicrophoneLayouts.IntentKeys;
import com.talvovo.microphone.Logger;
import com.talvovo.microphone.SkinIcons;
import com.talvovo.microphone.services.MicrophoneService;
import com.talvovo.microphone.util.PluginIntents;

public class MicrophoneWidgetProvider extends AppWidgetProvider {
    private static Logger log = new Logger(MicrophoneWidgetProvider.class);
    /**
     * The system makes a new provider instance for each broadcast, so this starts false every time
     * and is not kept between updates.
     */
    private boolean onAir = false;

    private void updateWidgetImage(Context context, int appWidgetId, RemoteViews views) {
        Resources res = context.getResources();
        Bitmap bitmap;
        if (onAir) {
            // Get widget icon
            bitmap = BitmapFactory.decodeResource(res, new SkinIcons(context).getWidgetIcon(appWidgetId));

            // Use the default on status bitmap
            if (bitmap == null) {
                // decodeResource returns null when the skin icon cannot be decoded.
                bitmap = BitmapFactory.decodeResource(res, R.drawable.mic_on);
            }
        } else {
            // Off.
            bitmap = BitmapFactory.decodeResource(res, R.drawable.mic_off);
        }

        // Update the view
        views.setImageViewBitmap(R.id.img_speak, bitmap);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log.verbose("Recieving...");
        log.verbose("Intent...");
        if (PluginIntents.isValidIntent(intent, false)) {
            log.verbose("Intent...ok");
            String action = intent.getAction();
            log.verbose("Action...");
            if (action.equals(IntentKeys.updateAction)) {
                log.verbose("Action...ok");
                // Update status
                onAir = intent.getBooleanExtra(IntentKeys.paramUpdateStatus, onAir);
                log.verbose(String.format("On-Air: %s", String.valueOf(onAir)));

                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                ComponentName thisAppWidget = new ComponentName(context, MicrophoneWidgetProvider.class);
                int[] appWidgetIds = mgr.getAppWidgetIds(thisAppWidget);

                // Update widget.
                log.verbose("Update...");
                // All widget ids of this provider are refreshed, not only ids named in the intent.
                // The handled action then returns, so the base class never sees it.
                this.onUpdate(context, mgr, appWidgetIds);

                // Finish.
                return;
            }
        }

        // Other broadcasts, including the system's widget updates, go to the base class, which
        // routes them to onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log.verbose("Updating...");
        // Check if running, if so update
        if (!onAir) {
            // A false status is still replaced by the service state, so a running service shows as
            // on even after a false update.
            onAir = MicrophoneService.isRunning();
        }

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // Setup clicking on the image
            Intent intent = new Intent(context, MicrophoneService.class);
            intent.putExtra(IntentKeys.sourceExtra, 1);
            intent.putExtra(IntentKeys.actionBase, 2);
            // The int cast keeps only the low 32 bits of the millisecond time. Every widget gets
            // the same extras, so ids sharing a code in one millisecond just update an identical
            // intent.
            PendingIntent pendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            views.setOnClickPendingIntent(R.id.layout_widget, pendingIntent);

            // Update image for on air
            updateWidgetImage(context, appWidgetId, views);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }


}
