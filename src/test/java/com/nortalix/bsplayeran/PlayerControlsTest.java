package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.nortalix.bspandroidl.free.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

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
		shadowOf(p).clickMenuItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment osd = (DialogFragment) p.getSupportFragmentManager().findFragmentByTag("BSPOSDOptDialog");
		osd.getDialog().findViewById(R.id.oincval).performClick();
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		p.surfaceDestroyed(null);
	}
}
