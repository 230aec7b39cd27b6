/*
 * Shows a grid of microphone images and, depending on how the activity was launched, either stores
 * a full icon set for the chosen skin or records which microphone one home-screen widget shows.
 * onCreate checks the launch intent, picks one of two click listeners, and builds a SkinAdapter
 * whose grid positions index two parallel resource arrays: skin_mics supplies the thumbnails and
 * the ids saved for widgets, and skin_drawables supplies the id that applySkin switches on. Both
 * listeners write through a new SkinIcons, call commit and then finish the activity. In
 * widget-configuration mode the result stays RESULT_CANCELED until an item is clicked; the click
 * sets RESULT_OK with the widget id and broadcasts an update action so widgets redraw.
 */
package com.talvovo.microphone.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import app.work.livemicrophone.R;

import com.talvovo.microphone.MicrophoneLayouts;
import com.talvovo.microphone.SkinIcons;
import com.talvovo.microphone.util.PluginIntents;

/**
 * Lets the user pick a microphone skin, or the microphone shown by a widget
 * that is being configured.
 */
public class SkinActivity extends Activity {

    /**
     * Created at the end of onCreate and read by both click listeners; a listener only runs once
     * the grid has this adapter, so the field is set by the time either one uses it.
     */
    SkinAdapter adapter;

    /**
     * Starts the activity
     *
     * @param context
     */
    public static void start(Context context) {
        // An explicit intent with no action, so onCreate takes the skin-picking branch, as long as
        // PluginIntents.isValidIntent accepts it.
        Intent intent = new Intent(context, SkinActivity.class);
        context.startActivity(intent);
    }

    /**
     * Skin-picking mode: turns the clicked grid position into a skin_drawables id, saves the
     * matching icon set and closes without setting a result.
     */
    AdapterView.OnItemClickListener skinClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // Position is looked up in skin_drawables, not in the skin_mics array that drew the
            // cell, so both arrays must list skins in the same order. An entry that is not a
            // resource gives 0, which matches no case below and falls to the gray set.
            applySkin(adapter.getDrawableId(position));
            SkinActivity.this.finish();
        }

        // Maps the skin id to a colour family and saves that family's 18 drawables. Several skins
        // share one family; for example bg_mic_denim, bg_mic_hues and bg_mic_jean all get the
        // blue_light drawables. An id not listed here, including 0, gets the gray family.
        private void applySkin(int id) {
            switch (id) {
            case R.drawable.bg_mic_color:
            case R.drawable.bg_mic_green:
                // Arguments are positional and must follow saveSkin's parameter order; the phone
                // drawable appears twice because it fills both defaultIcon and callIcon.
                saveSkin(id,
                        R.drawable.progress_bar_vertical_background_green,
                        R.drawable.progress_bar_horizontal_background_green,
                        R.drawable.volume_green,
                        R.drawable.bg_acoustics_green,
                        R.drawable.equalizer_green,
                        R.drawable.wave_green,
                        R.drawable.bg_tuner_green,
                        R.drawable.phone_green,
                        R.drawable.video_green,
                        R.drawable.mic_wire_green,
                        R.drawable.mic_wire_stand_green,
                        R.drawable.phone_wire_green,
                        R.drawable.phone_green,
                        R.drawable.time_green,
                        R.drawable.audio_green,
                        R.drawable.mobile_msg_green,
                        R.drawable.mobile_speaker_green,
                        R.drawable.phone_speaker_green
                        );
                break;
            case R.drawable.bg_mic_chess:
            case R.drawable.bg_mic_dalmatian:
                // Chess and dalmatian both use the white drawables.
                saveSkin(id,
                        R.drawable.progress_bar_vertical_background_white,
                        R.drawable.progress_bar_horizontal_background_white,
                        R.drawable.volume_white,
                        R.drawable.bg_acoustics_white,
                        R.drawable.equalizer_white,
                        R.drawable.wave_white,
                        R.drawable.bg_tuner_white,
                        R.drawable.phone_white,
                        R.drawable.video_white,
                        R.drawable.mic_wire_white,
                        R.drawable.mic_wire_stand_white,
                        R.drawable.phone_wire_white,
                        R.drawable.phone_white,
                        R.drawable.time_white,
                        R.drawable.audio_white,
                        R.drawable.mobile_msg_white,
                        R.drawable.mobile_speaker_white,
                        R.drawable.phone_speaker_white
                        );
                break;
            // Coco is the only skin mapped to the brown drawables.
            case R.drawable.bg_mic_coco:
                saveSkin(id,
                        R.drawable.progress_bar_vertical_background_brown,
                        R.drawable.progress_bar_horizontal_background_brown,
                        R.drawable.volume_brown,
                        R.drawable.bg_acoustics_brown,
                        R.drawable.equalizer_brown,
                        R.drawable.wave_brown,
                        R.drawable.bg_tuner_brown,
                        R.drawable.phone_brown,
                        R.drawable.video_brown,
                        R.drawable.mic_wire_brown,
                        R.drawable.mic_wire_stand_brown,
                        R.drawable.phone_wire_brown,
                        R.drawable.phone_brown,
                        R.drawable.time_brown,
                        R.drawable.audio_brown,
                        R.drawable.mobile_msg_brown,
                        R.drawable.mobile_speaker_brown,
                        R.drawable.phone_speaker_brown
                        );
                break;
            case R.drawable.bg_mic_denim:
            case R.drawable.bg_mic_hues:
            case R.drawable.bg_mic_jean:
                saveSkin(id,
                        R.drawable.progress_bar_vertical_background_blue_light,
                        R.drawable.progress_bar_horizontal_background_blue_light,
                        R.drawable.volume_blue_light,
                        R.drawable.bg_acoustics_blue_light,
                        R.drawable.equalizer_blue_light,
                        R.drawable.wave_blue_light,
                        R.drawable.bg_tuner_blue_light,
                        R.drawable.phone_blue_light,
                        R.drawable.video_blue_light,
                        R.drawable.mic_wire_blue_light,
                        R.drawable.mic_wire_stand_blue_light,
                        R.drawable.phone_wire_blue_light,
                        R.drawable.phone_blue_light,
                        R.drawable.time_blue_light,
                        R.drawable.audio_blue_light,
                        R.drawable.mobile_msg_blue_light,
                        R.drawable.mobile_speaker_blue_light,
                        R.drawable.phone_speaker_blue_light
                        );
                break;
            // Fanta is the only skin mapped to the orange drawables.
            case R.drawable.bg_mic_fanta:
                saveSkin(id,
                        R.drawable.progress_bar_vertical_background_orange,
                        R.drawable.progress_bar_horizontal_background_orange,
                        R.drawable.volume_orange,
                        R.drawable.bg_acoustics_orange,
                        R.drawable.equalizer_orange,
                        R.drawable.wave_orange,
                        R.drawable.bg_tuner_orange,
                        R.drawable.phone_orange,
                        R.drawable.video_orange,
                        R.drawable.mic_wire_orange,
                        R.drawable.mic_wire_stand_orange,
                        R.drawable.phone_wire_orange,
                        R.drawable.phone_orange,
                        R.drawable.time_orange,
                        R.drawable.audio_orange,
                        R.drawable.mobile_msg_orange,
                        R.drawable.mobile_speaker_orange,
                        R.drawable.phone_speaker_orange
                        );
                break;
            // Fire and yellow share the yellow drawables.
            case R.drawable.bg_mic_fire:
            case R.drawable.bg_mic_yellow:
                saveSkin(id,
                        R.drawable.progress_bar_vertical_background_yellow,
                        R.drawable.progress_bar_horizontal_background_yellow,
                        R.drawable.volume_yellow,
                        R.drawable.bg_acoustics_yellow,
                        R.drawable.equalizer_yellow,
                        R.drawable.wave_yellow,
                        R.drawable.bg_tuner_yellow,
                        R.drawable.phone_yellow,
                        R.drawable.video_yellow,
                        R.drawable.mic_wire_yellow,
                        R.drawable.mic_wire_stand_yellow,
                        R.drawable.phone_wire_yellow,
                        R.drawable.phone_yellow,
                        R.drawable.time_yellow,
                        R.drawable.audio_yellow,
                        R.drawable.mobile_msg_yellow,
                        R.drawable.mobile_speaker_yellow,
                        R.drawable.phone_speaker_yellow
                        );
                break;
            // Lavender maps to the purple family, whose drawable names differ from the skin name.
            case R.drawable.bg_mic_lavender:
                saveSkin(id,
                        R.drawable.progress_bar_vertical_background_purple,
                        R.drawable.progress_bar_horizontal_background_purple,
                        R.drawable.volume_purple,
                        R.drawable.bg_acoustics_purple,
                        R.drawable.equalizer_purple,
                        R.drawable.wave_purple,
                        R.drawable.bg_tuner_purple,
                        R.drawable.phone_purple,
                        R.drawable.video_purple,
                        R.drawable.mic_wire_purple,
                        R.drawable.mic_wire_stand_purple,
                        R.drawable.phone_wire_purple,
                        R.drawable.phone_purple,
                        R.drawable.time_purple,
                        R.drawable.audio_purple,
                        R.drawable.mobile_msg_purple,
                        R.drawable.mobile_speaker_purple,
                        R.drawable.phone_speaker_purple
                        );
                break;
            case R.drawable.bg_mic_pink:
                saveSkin(id,
                        R.drawable.progress_bar_vertical_background_pink,
                        R.drawable.progress_bar_horizontal_background_pink,
                        R.drawable.volume_pink,
                        R.drawable.bg_acoustics_pink,
                        R.drawable.equalizer_pink,
                        R.drawable.wave_pink,
                        R.drawable.bg_tuner_pink,
                        R.drawable.phone_pink,
                        R.drawable.video_pink,
                        R.drawable.mic_wire_pink,
                        R.drawable.mic_wire_stand_pink,
                        R.drawable.phone_wire_pink,
                        R.drawable.phone_pink,
                        R.drawable.time_pink,
                        R.drawable.audio_pink,
                        R.drawable.mobile_msg_pink,
                        R.drawable.mobile_speaker_pink,
                        R.drawable.phone_speaker_pink
                        );
                break;
            case R.drawable.bg_mic_red:
                saveSkin(id,
                        R.drawable.progress_bar_vertical_background_red,
                        R.drawable.progress_bar_horizontal_background_red,
                        R.drawable.volume_red,
                        R.drawable.bg_acoustics_red,
                        R.drawable.equalizer_red,
                        R.drawable.wave_red,
                        R.drawable.bg_tuner_red,
                        R.drawable.phone_red,
                        R.drawable.video_red,
                        R.drawable.mic_wire_red,
                        R.drawable.mic_wire_stand_red,
                        R.drawable.phone_wire_red,
                        R.drawable.phone_red,
                        R.drawable.time_red,
                        R.drawable.audio_red,
                        R.drawable.mobile_msg_red,
                        R.drawable.mobile_speaker_red,
                        R.drawable.phone_speaker_red
                        );
                break;
            // Sky maps to blue_bright, a separate family from the blue_light used by denim, hues
            // and jean.
            case R.drawable.bg_mic_sky:
                saveSkin(id,
                        R.drawable.progress_bar_vertical_background_blue_bright,
                        R.drawable.progress_bar_horizontal_background_blue_bright,
                        R.drawable.volume_blue_bright,
                        R.drawable.bg_acoustics_blue_bright,
                        R.drawable.equalizer_blue_bright,
                        R.drawable.wave_blue_bright,
                        R.drawable.bg_tuner_blue_bright,
                        R.drawable.phone_blue_bright,
                        R.drawable.video_blue_bright,
                        R.drawable.mic_wire_blue_bright,
                        R.drawable.mic_wire_stand_blue_bright,
                        R.drawable.phone_wire_blue_bright,
                        R.drawable.phone_blue_bright,
                        R.drawable.time_blue_bright,
                        R.drawable.audio_blue_bright,
                        R.drawable.mobile_msg_blue_bright,
                        R.drawable.mobile_speaker_blue_bright,
                        R.drawable.phone_speaker_blue_bright
                        );
                break;
            case R.drawable.bg_mic_teal:
                saveSkin(id,
                        R.drawable.progress_bar_vertical_background_teal,
                        R.drawable.progress_bar_horizontal_background_teal,
                        R.drawable.volume_teal,
                        R.drawable.bg_acoustics_teal,
                        R.drawable.equalizer_teal,
                        R.drawable.wave_teal,
                        R.drawable.bg_tuner_teal,
                        R.drawable.phone_teal,
                        R.drawable.video_teal,
                        R.drawable.mic_wire_teal,
                        R.drawable.mic_wire_stand_teal,
                        R.drawable.phone_wire_teal,
                        R.drawable.phone_teal,
                        R.drawable.time_teal,
                        R.drawable.audio_teal,
                        R.drawable.mobile_msg_teal,
                        R.drawable.mobile_speaker_teal,
                        R.drawable.phone_speaker_teal
                        );
                break;
            // Catches every id not listed above, bg_mic_color excepted since it shares the green
            // case, so adding a skin drawable without a case here gives it gray icons.
            default:
                saveSkin(id,
                        R.drawable.progress_bar_vertical_background_gray,
                        R.drawable.progress_bar_horizontal_background_gray,
                        R.drawable.volume_gray,
                        R.drawable.bg_acoustics_gray,
                        R.drawable.equalizer_gray,
                        R.drawable.wave_gray,
                        R.drawable.bg_tuner_gray,
                        R.drawable.phone_gray,
                        R.drawable.video_gray,
                        R.drawable.mic_wire_gray,
                        R.drawable.mic_wire_stand_gray,
                        R.drawable.phone_wire_gray,
                        R.drawable.phone_gray,
                        R.drawable.time_gray,
                        R.drawable.audio_gray,
                        R.drawable.mobile_msg_gray,
                        R.drawable.mobile_speaker_gray,
                        R.drawable.phone_speaker_gray
                        );
                break;
            }
        };

        // Every parameter is an int, so the compiler cannot catch two swapped arguments; a swap
        // silently stores one icon in another's slot. The first parameter is the skin's own id,
        // and the other eighteen follow the order of the setters below.
        private void saveSkin(
                int id, int vertical, int horizontal, int gainIcon, int acousticsIcon,
                int equalizerIcon, int rateIcon, int fragIcon,
                int defaultIcon, int camIcon,
                int voiceInIcon, int micIcon, int callIcon, int systemIcon,
                int alarmIcon, int musicIcon, int notifyIcon, int ringIcon,
                int voiceOutIcon
                )
        {
            // A fresh SkinIcons is built per save, so nothing carries over between clicks except
            // what commit stored.
            SkinIcons skin = new SkinIcons(SkinActivity.this);
            skin.setIdIcon(id);
            skin.setVerticalSeekIcon(vertical);
            skin.setHorizontalSeekIcon(horizontal);
            skin.setGainIcon(gainIcon);
            skin.setAcousticsIcon(acousticsIcon);
            skin.setEqualizerIcon(equalizerIcon);
            skin.setRateIcon(rateIcon);
            skin.setFragIcon(fragIcon);
            skin.setDefaultIcon(defaultIcon);
            skin.setCamIcon(camIcon);
            skin.setVoiceInIcon(voiceInIcon);
            skin.setMicIcon(micIcon);
            skin.setCallIcon(callIcon);
            skin.setSystemIcon(systemIcon);
            skin.setAlarmIcon(alarmIcon);
            skin.setMusicIcon(musicIcon);
            skin.setNotifyIcon(notifyIcon);
            skin.setRingIcon(ringIcon);
            skin.setVoiceOutIcon(voiceOutIcon);
            // Called once, after all nineteen setters, so every value set above goes through one
            // commit.
            skin.commit();
        }
    };

    /**
     * Id of widget we are configuring.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Widget-configuration mode: stores the clicked thumbnail id from skin_mics, not a
     * skin_drawables id, against the widget id read in onCreate, then hands the result back to the
     * widget host.
     */
    AdapterView.OnItemClickListener widgetClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // Uses the cached skin_mics id for this position, which is the same image the grid
            // cell shows.
            int microphoneId = adapter.getMicId(position);
            // Written and committed before the broadcast below, so widgets that redraw on it can
            // find the new microphone.
            SkinIcons skin = new SkinIcons(SkinActivity.this);
            skin.setWidgetIcon(appWidgetId, microphoneId);
            skin.commit();

            { // notify widget to redraw
                // An implicit broadcast with no extras; it carries only the action, not the widget
                // id or microphone id.
                Intent intent = new Intent(MicrophoneLayouts.IntentKeys.updateAction);
                SkinActivity.this.sendBroadcast(intent);
            }

            // The widget host expects RESULT_OK with EXTRA_APPWIDGET_ID to keep the new widget;
            // the RESULT_CANCELED set in onCreate applies if the user leaves without clicking.
            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, result);
            SkinActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below, or the grid lookup returns null.
        super.setContentView(R.layout.activity_skin);

        Intent intent = getIntent();
        // finish only asks for the activity to close; onCreate keeps running after it, so the
        // adapter and grid are still set up for a rejected intent.
        if (!PluginIntents.isValidIntent(intent, false))
            this.finish();

        AdapterView.OnItemClickListener listener;

        // A missing action (as from start) or any action other than widget configuration selects
        // skin-picking mode.
        final String action = intent.getAction();
        if (action != null
                && action.equals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)) {
            // In this branch the result is set to RESULT_CANCELED before any early exit, so
            // backing out or a failed check reports a cancel to the host.
            listener = widgetClickListener;

            // Find the widget id from the intent.
            this.setResult(RESULT_CANCELED);
            Bundle extras = intent.getExtras();
            // Unlike the other early exits, this one returns at once, so no adapter or grid
            // listener is set up.
            if (!PluginIntents.isValidBundle(extras)) {
                this.finish();
                return;
            }
            // A missing extra gives INVALID_APPWIDGET_ID, which the next check treats as failure;
            // since that finish has no return, the grid is still built and the field keeps the
            // invalid id.
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
                this.finish();
        } else {
            // Skin mode sets no result at all.
            listener = skinClickListener;
        }

        // Built after the listener is chosen; the adapter reads skin_mics once in its constructor.
        this.adapter = new SkinAdapter(this);
        // The layout must hold a GridView with the platform list id, or this cast or the calls
        // below fail.
        GridView gridView = (GridView)findViewById(android.R.id.list);
        gridView.setOnItemClickListener(listener);
        gridView.setAdapter(adapter);
    }

    /**
     * Adapter showing the microphone skins.
     */
    private static class SkinAdapter extends BaseAdapter {

        /**
         * Kept to reach resources again in getDrawableId and to create ImageViews in getView.
         */
        final Context context;
        /**
         * Thumbnail ids from skin_mics, one per grid cell; the array's length fixes how many skins
         * the grid shows.
         */
        final int[] resourceIds;

        /**
         * Constructor for the SkinAdapter.
         */
        public SkinAdapter(Context context) {
            // Copies every skin_mics entry into a plain int array so later calls need no
            // TypedArray.
            this.context = context;

            Resources res = context.getResources();
            TypedArray array = res.obtainTypedArray(R.array.skin_mics);
            int len = array.length();
            resourceIds = new int[len];
            for (int i=0; i<len; ++i) {
                // An entry that is not a resource reference becomes 0.
                resourceIds[i] = array.getResourceId(i, 0);
            }
            // The TypedArray goes back to the framework after copying and must not be read again.
            array.recycle();
        }

        /**
         * Same value getItem and getItemId return; position must be within 0 to getCount minus 1.
         */
        public int getMicId(int position) {
            return resourceIds[position];
        }

        /**
         * Opens and recycles skin_drawables on each call instead of caching it, since only one
         * click per activity needs it. The result is 0 when the entry is not a resource reference.
         */
        public int getDrawableId(int position) {
            Resources res = context.getResources();
            TypedArray array = res.obtainTypedArray(R.array.skin_drawables);
            int drawableId = array.getResourceId(position, 0);
            array.recycle();
            return drawableId;
        }

        @Override
        public int getCount() {
            // Only skin_mics is counted; skin_drawables is assumed to have at least as many
            // entries.
            return resourceIds.length;
        }

        @Override
        public Object getItem(int position) {
            // The item is the thumbnail resource id, boxed as an Integer.
            return resourceIds[position];
        }

        @Override
        public long getItemId(int position) {
            // Returning the resource id makes the id passed to onItemClick equal to it, though
            // both listeners use position instead.
            return resourceIds[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views come only from this adapter, so convertView is always one of the
            // ImageViews created here and the cast holds.
            ImageView view;
            if (convertView == null) {
                view = new ImageView(context);
            } else {
                view = (ImageView) convertView;
            }

            // Image, scale type and layout params are set on every call, because a recycled view
            // still holds the previous cell's values.
            view.setImageResource(getMicId(position));
            // CENTER_INSIDE scales a large image down to fit the cell without cropping and never
            // enlarges a small one.
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The view fills the cell the GridView gives it; AbsListView.LayoutParams is the type
            // a GridView child needs.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
            return view;
        }
    }
}
