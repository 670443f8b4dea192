/*
 * Shows one dialog whose layout holds four sections: error text, ok text, a bonus item card and a
 * music volume slider. Each show method makes only its own section visible. It first calls show(),
 * which hides all sections once super.show() has created the content view, then reveals and fills
 * that section. Tapping the back view dismisses the dialog.
 */
package com.evtevo;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog for errors, messages, bonus items and volume
 */
public class Popup extends Dialog {

    /**
     * Kept for resource lookups and the audio service, which the item and volume sections need.
     */
    private Context context;

    /**
     * New popup
     *
     * @param context
     */
    protected Popup(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Set content, initialize variables etc.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup);

        // Cancel when clicking the back view
        findViewById(R.id.back).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                Game.soundManager.play(R.raw.tap);

                dismiss();
            }
        });
    }

    /**
     * Shows the popup
     */
    @Override
    public void show() {
        // Must come first: on first display it runs onCreate, which inflates the layout these
        // lookups search.
        super.show();

        // Hiding every section keeps a reused popup from still showing the section from an earlier
        // call.
        findViewById(R.id.error).setVisibility(View.GONE);
        findViewById(R.id.ok).setVisibility(View.GONE);

        findViewById(R.id.item).setVisibility(View.GONE);
        findViewById(R.id.volume).setVisibility(View.GONE);
    }

    /**
     * Shows an error message
     *
     * @param text message
     */
    public void showError(String text) {

        show();

        Game.soundManager.play(R.raw.popup);

        ((TextView) findViewById(R.id.error)).setText(text);
        findViewById(R.id.error).setVisibility(View.VISIBLE);
    }

    /**
     * Same as the String form, but takes a string resource id.
     */
    public void showError(int res) {

        show();

        Game.soundManager.play(R.raw.popup);

        ((TextView) findViewById(R.id.error)).setText(res);
        findViewById(R.id.error).setVisibility(View.VISIBLE);
    }

    public void showOk(String text) {

        show();

        ((TextView) findViewById(R.id.ok)).setText(text);
        findViewById(R.id.ok).setVisibility(View.VISIBLE);
    }

    public void showOk(int res) {

        show();

        Game.soundManager.play(R.raw.popup);

        ((TextView) findViewById(R.id.ok)).setText(res);
        findViewById(R.id.ok).setVisibility(View.VISIBLE);
    }

    public void showDailyItem(ShopItem item) {

        show();
        Game.soundManager.play(R.raw.bonus);

        findViewById(R.id.item).setVisibility(View.VISIBLE);

        ImageView pic = (ImageView) findViewById(R.id.pic);
        // The picture is found by using the item's sku as a drawable name in this app's package;
        // getIdentifier returns 0 when no drawable has that name.
        pic.setImageResource(context.getResources().getIdentifier(item.sku, "drawable", context.getPackageName()));

        ((TextViewNormal) findViewById(R.id.bonus)).setText(R.string.daily_bonus);
        ((TextViewNormal) findViewById(R.id.title)).setText(item.titleId);
        ((TextViewNormal) findViewById(R.id.descr)).setText(item.descrId);
    }

    /**
     * Same card as the daily item; only the bonus heading differs.
     */
    public void showChristmasItem(ShopItem item) {

        show();
        Game.soundManager.play(R.raw.bonus);

        findViewById(R.id.item).setVisibility(View.VISIBLE);

        ImageView pic = (ImageView) findViewById(R.id.pic);
        pic.setImageResource(context.getResources().getIdentifier(item.sku, "drawable", context.getPackageName()));

        ((TextViewNormal) findViewById(R.id.bonus)).setText(R.string.christmas_bonus);
        ((TextViewNormal) findViewById(R.id.title)).setText(item.titleId);
        ((TextViewNormal) findViewById(R.id.descr)).setText(item.descrId);
    }

    public void showVolume() {

        show();

        findViewById(R.id.volume).setVisibility(View.VISIBLE);

        // Any failure while reading the volume or wiring the slider is logged, and the section
        // stays shown without further setup.
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            SeekBar soundVolumeSeekbar = (SeekBar) findViewById(R.id.sound_volume);
            // The slider's range matches the music stream's volume steps, so its progress is used
            // directly as the volume index.
            soundVolumeSeekbar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            soundVolumeSeekbar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
            soundVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Flag 0 changes the volume without showing the system volume UI; the sound
                    // manager is then told to take up the new level.
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    GameActivity.soundManager.updateVolume();
                }
            });

        }
        catch(Exception e) {
            Log.e("EvteVo", e.toString());
        }

    }

}
