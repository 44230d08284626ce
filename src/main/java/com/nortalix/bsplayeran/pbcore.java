/*
 * The player screen, started by CmdParse for media opened from other apps (VIEW data, fromfm,
 * needsmbdec, hwretry) and by the main screen for the play queue (fName, fID, mTitle, cmPos, fpmod,
 * the extras bsp_doc passes through). It plays one item at a time, once its surface exists, through a
 * BSPBasePBCore: the cast engine while a cast route is connected, otherwise BSPPBCore on the native
 * engine, or on Android's MediaPlayer (setBackend(1)) when CmdParse retries a failed first try or
 * the native engine is not installed. Plays are recorded in the library, and in-app playback steps on
 * through the play queue. The result is 0 at the end or when the user leaves, and RESULT_RETRY when
 * the first try from another app failed without hwretry, so CmdParse tries once more with it.
 */
package com.nortalix.bsplayeran;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;

public class pbcore extends FragmentActivity implements BSPBasePBCore.FrameProvider, SurfaceHolder.Callback,
		View.OnClickListener, DialogInterface.OnDismissListener, SeekBar.OnSeekBarChangeListener {
	static final int RESULT_RETRY = 1;
	private static final int MSG_ACTION = 1, MSG_TICK = 2;
	private static final int MENU_VOLUME = 1, MENU_SAVE = 2, MENU_SETTINGS = 3;

	private BSPBasePBCore core = null;
	private SurfaceHolder holder = null;
	private String path;
	private long fileId;
	/** Where the item starts, in ms. */
	private long startPos;
	private int decodingMode;
	/** Index of the current item in the sorted play queue, -1 until looked up. */
	private int queueIndex = -1;
	private boolean fromOutside, hwRetry, started = false, paused = false, seeking = false;
	private ImageButton playButton;
	private TextView timeText;
	private SeekBar seekBar;
	private OsdOptionDialog osd = null;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_ACTION)
				onEngineAction(msg.arg1);
			else if (msg.what == MSG_TICK && core != null) {
				int pos = core.getCurrentPosition(), dur = core.getDuration();
				if (!seeking) {
					seekBar.setMax(dur);
					seekBar.setProgress(pos);
				}
				timeText.setText(PrefUtils.formatHms(pos) + "/" + PrefUtils.formatHms(dur));
				playButton.setImageResource(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
				sendEmptyMessageDelayed(MSG_TICK, 500);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		String title;
		fromOutside = it.getBooleanExtra("com.nortalix.bsplayeran.fromfm", false);
		hwRetry = it.getBooleanExtra("com.nortalix.bsplayeran.hwretry", false);
		int fpmod = it.getIntExtra("com.nortalix.bsplayeran.fpmod", -1);
		decodingMode = fpmod >= 0 ? fpmod : PrefUtils.parseIntOrDefault(PreferenceManager.getDefaultSharedPreferences(this).getString("psoftmodev1", "0"), 0);
		Uri data = it.getData();
		if (data != null) {
			// content: URIs stay URIs; the engine reads them through a descriptor.
			path = "file".equals(data.getScheme()) ? data.getPath() : data.toString();
			if (it.getBooleanExtra("com.nortalix.bsplayeran.needsmbdec", false))
				path = PrefUtils.decryptSmbUrl(path);
			title = data.getLastPathSegment();
			PlaylistStore store = new PlaylistStore(this).open();
			fileId = store.getFileIdByPath(path);
			store.close();
		} else {
			path = it.getStringExtra("com.nortalix.bsplayeran.fName");
			fileId = it.getLongExtra("com.nortalix.bsplayeran.fID", 0);
			title = it.getStringExtra("com.nortalix.bsplayeran.mTitle");
			startPos = it.getLongExtra("com.nortalix.bsplayeran.cmPos", 0);
		}
		if (path == null) {
			finish();
			return;
		}
		setTitle(title != null ? title : path);

		SurfaceView surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);
		playButton = new ImageButton(this);
		playButton.setOnClickListener(this);
		seekBar = new SeekBar(this);
		seekBar.setOnSeekBarChangeListener(this);
		timeText = new TextView(this);
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.addView(playButton);
		bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		bar.addView(timeText);
		FrameLayout root = new FrameLayout(this);
		root.addView(surface);
		root.addView(bar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);
	}

	private void startItem() {
		started = false;
		paused = false;
		boolean nativeEngine = BSPCfd.ensureLoaded(this);
		if (nativeEngine && CastManager.isConnected())
			core = new BSPCastPB(1);
		else {
			core = new BSPPBCore(1);
			nativeEngine = nativeEngine && !hwRetry;
			core.setBackend(nativeEngine ? 0 : 1);
		}
		core.setFrameProvider(this);
		if (nativeEngine && core.initEngine(decodingMode, getApplicationInfo().dataDir, getPackageManager(), this) != 0) {
			onAction(1);
			return;
		}
		if (nativeEngine && core instanceof BSPPBCore)
			core.setSource(path);
		core.open(holder, path, fileId);
	}

	/** Records where the item was left (0 at its end) and lets the engine go. */
	private void stopItem(boolean atEnd) {
		handler.removeMessages(MSG_TICK);
		if (started && fileId > 0) {
			PlaylistStore store = new PlaylistStore(this).open();
			store.updatePlayback(fileId, atEnd ? 0 : core.getCurrentPosition(), core.getDuration());
			store.close();
		}
		core.release();
		core = null;
		started = false;
	}

	private void onEngineAction(int action) {
		if (core == null)
			return;
		if (action == 0 && !started) {
			started = true;
			if (startPos > 0)
				core.seekToMicros(startPos * 1000.0);
			core.start();
			if (fileId > 0) {
				PlaylistStore store = new PlaylistStore(this).open();
				store.recordPlay(fileId, startPos, core.getDuration());
				store.close();
			}
			handler.sendEmptyMessage(MSG_TICK);
		} else if (action == 1 && !started && fromOutside) {
			stopItem(false);
			setResult(hwRetry ? 0 : RESULT_RETRY);
			finish();
		} else if (action == 400) {
			// casting stopped: the item goes on with a local engine, from where onAction took it
			stopItem(false);
			startItem();
		} else if (action == 1 || action == 5) {
			stopItem(action == 5);
			if (!fromOutside && nextInQueue() && holder != null)
				startItem();
			else {
				setResult(0);
				finish();
			}
		}
	}

	/** Moves to the play queue's next row, in the order the library shows it. */
	private boolean nextInQueue() {
		PlaylistStore store = new PlaylistStore(this).open();
		Cursor c = store.getSortedQueueCursor(PrefUtils.getDbOrderBy());
		if (queueIndex < 0)
			while (c.moveToNext())
				if (c.getLong(0) == fileId) {
					queueIndex = c.getPosition();
					break;
				}
		boolean found = queueIndex >= 0 && c.moveToPosition(++queueIndex);
		if (found) {
			fileId = c.getLong(0);
			path = PrefUtils.decryptSmbUrl(c.getString(1));
			setTitle(c.getString(2));
			startPos = 0;
		}
		c.close();
		store.close();
		return found;
	}

	@Override
	public void onAction(int action) {
		// casting stops (on the main thread): the position is taken before the receiver is let go
		if (action == 400 && started && core != null)
			startPos = core.getCurrentPosition();
		handler.obtainMessage(MSG_ACTION, action, 0).sendToTarget();
	}

	@Override
	public Bitmap getFrame(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		startItem();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		if (core != null) {
			if (started)
				startPos = core.getCurrentPosition();
			stopItem(false);
		}
		holder = null;
	}

	@Override
	protected void onDestroy() {
		if (core != null)
			stopItem(false);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (v == playButton && core != null) {
			core.play();
			paused = !paused;
		} else if (v.getId() == R.id.odecval || v.getId() == R.id.oincval) {
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC, v.getId() == R.id.oincval ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
			if (osd != null)
				osd.setProgressAndText(am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), null);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		osd = null;
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		seeking = false;
		if (core != null && started)
			core.seekToMicros(bar.getProgress() * 1000.0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_VOLUME, 0, R.string.s_volume);
		if (path.toLowerCase().startsWith("http"))
			menu.add(0, MENU_SAVE, 0, R.string.s_save_stream);
		menu.add(0, MENU_SETTINGS, 0, R.string.s_preferences);
		CastManager.getInstance(this).addCastMenuItem(menu, this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_VOLUME) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			osd = OsdOptionDialog.newInstance(this, R.string.s_volume);
			osd.setListeners(this, this);
			osd.setProgressAndText(am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), null);
			osd.showDialog(this);
		} else if (item.getItemId() == MENU_SAVE)
			new StreamSaver(this, this).showSaveDialog(path, getIntent().getType(), PrefUtils.getFileName(path));
		else if (item.getItemId() == MENU_SETTINGS)
			startActivityForResult(new Intent(this, BSPPreferences.class).putExtra("com.nortalix.bsplayeran.prefFrom", 1), 0);
		return true;
	}

	/**
	 * Settings return 0xEA60 when the engine or codec changed: the codec is taken even when the
	 * settings covered the player and its surface is gone; the item restarts where it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 0xea60)
			BSPCfd.setPathsAndCodec(this, getApplicationInfo().dataDir);
		if (resultCode == 0xea60 && core != null && holder != null) {
			if (started)
				startPos = core.getCurrentPosition();
			stopItem(false);
			startItem();
		}
	}
}
