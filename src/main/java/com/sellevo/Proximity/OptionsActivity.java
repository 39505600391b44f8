/*
 * Edits the vibration flag and two sound volumes that arrive as extras. On Back, it returns the
 * current control values to the caller under the same keys. Volume keys are consumed on both key
 * down and key up, so they never reach the default handling while this screen is open.
 */
package com.sellevo.Proximity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

public class OptionsActivity extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //--- request the window without a title ---
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.options_view);
        // The volume stream is set to voice call here, although the volume keys themselves are
        // consumed below.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        if (isLDPI()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Bundle extras = getIntent().getExtras();

        // Without extras, the controls keep their layout defaults. A missing key reads as false or
        // 0, so it clears the checkbox or zeroes the slider.
        if (extras != null){
            boolean use_vibrator = extras.getBoolean("use_vibrator");
            ((CheckBox)findViewById(R.id.use_vibrator)).setChecked(use_vibrator);

            int vol = extras.getInt("sounds_volume");
            ((SeekBar)findViewById(R.id.sound_fx_volume)).setProgress(vol);

            vol = extras.getInt("sounds_waiting_volume");
            ((SeekBar)findViewById(R.id.sound_fx_waiting_volume)).setProgress(vol);
        }

    }

    public boolean isLDPI(){
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        int width = d.getWidth();
        int height = d.getHeight();

        return width <= 240 || height <= 320;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        // The result is read from the live controls and set before finish, so the caller's
        // onActivityResult gets the edited values even if nothing changed.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            Intent mIntent = new Intent();
            mIntent.putExtra("use_vibrator", ((CheckBox)findViewById(R.id.use_vibrator)).isChecked());
            mIntent.putExtra("sounds_volume", ((SeekBar)findViewById(R.id.sound_fx_volume)).getProgress());
            mIntent.putExtra("sounds_waiting_volume", ((SeekBar)findViewById(R.id.sound_fx_waiting_volume)).getProgress());

            setResult(RESULT_OK, mIntent);
            finish();
            res = false;
        }else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)){
            res = true;
        }else{
            res = super.onKeyDown(keyCode, event);
        }

        return res;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res;
        // The matching key-up events are consumed too, so neither half of a volume press reaches
        // the default handler.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)){
			res = true;
        }else{
            res = super.onKeyUp(keyCode, event);
        }

        return res;
    }


}
