package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.nortalix.bspandroidl.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The player's controls, in a process of their own: an engine left running by another test of the
 * same process would share the stand-in engine's single player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

	@Test
	public void theControlsPauseSeekAndSetTheVolume() throws Exception {
		pbcore p = PlayerTest.player(new Intent(PlayerTest.ctx(), pbcore.class).putExtra("com.nortalix.bsplayeran.fName", PlayerTest.file("v.wav", PlayerTest.wav(5000)).getPath()));
		SeekBar bar = PlayerTest.find(p.getWindow().getDecorView(), SeekBar.class);
		PlayerTest.waitFor(() -> bar.getMax() == 5000);
		PlayerTest.find(p.getWindow().getDecorView(), ImageButton.class).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int paused = bar.getProgress();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(paused, bar.getProgress());
		bar.setProgress(4000);
		p.onStopTrackingTouch(bar);
		PlayerTest.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return bar.getProgress() == 4000;
		});

		AudioManager am = (AudioManager) PlayerTest.ctx().getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		FilesTest.option(p, 1);
		DialogFragment osd = (DialogFragment) p.getSupportFragmentManager().findFragmentByTag("BSPOSDOptDialog");
		osd.getDialog().findViewById(R.id.oincval).performClick();
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		p.surfaceDestroyed(null);
	}

	@Test
	public void aHeldVolumeButtonStopsRepeatingWhenItsTouchIsCancelledOrTheVolumeCloses() throws Exception {
		pbcore p = PlayerTest.player(new Intent(PlayerTest.ctx(), pbcore.class).putExtra("com.nortalix.bsplayeran.fName", PlayerTest.file("o.wav", PlayerTest.wav(5000)).getPath()));
		AudioManager am = (AudioManager) PlayerTest.ctx().getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		FilesTest.option(p, 1);
		DialogFragment osd = (DialogFragment) p.getSupportFragmentManager().findFragmentByTag("BSPOSDOptDialog");
		// the system takes the touch of a held button away
		View inc = osd.getDialog().findViewById(R.id.oincval);
		inc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		inc.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		// the volume is closed with Back while a button is held
		osd.getDialog().findViewById(R.id.odecval).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		osd.getDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		p.surfaceDestroyed(null);
	}
}
