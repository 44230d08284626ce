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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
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
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Opening media from other apps (CmdParse), the player (pbcore) on the native engine stand-in and on
 * MediaPlayer, and engine setup (BSPCfd). Needs the native stand-ins on java.library.path.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	// ---- helpers ----

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** A mono 8 kHz 16-bit PCM WAVE file of the given length. */
	static byte[] wav(int ms) {
		int data = 16 * ms;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes("RIFF".getBytes());
		o.writeBytes(le(36 + data));
		o.writeBytes("WAVEfmt ".getBytes());
		o.writeBytes(le(16));
		o.writeBytes(new byte[] {1, 0, 1, 0});
		o.writeBytes(le(8000));
		o.writeBytes(le(16000));
		o.writeBytes(new byte[] {2, 0, 16, 0});
		o.writeBytes("data".getBytes());
		o.writeBytes(le(data));
		o.writeBytes(new byte[data]);
		return o.toByteArray();
	}

	private static byte[] le(int v) {
		return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	static File file(String name, byte[] data) throws Exception {
		File f = new File(ctx().getFilesDir(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	/** Serves body with the content type on a loopback port; returns the URL of path. */
	private String serve(String path, String type, byte[] body) throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, ex -> {
			ex.getResponseHeaders().add("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Sets the engine up as a first start does (BSPCfd.init, then loadNortalix), unless done before. */
	static void engineSetUp() throws Exception {
		if (BSPCfd.isInitialized())
			return;
		int[] rc = {-1};
		BSPCfd.init(Robolectric.buildActivity(Activity.class).setup().get(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				rc[0] = m.arg1;
			}
		});
		waitFor(() -> rc[0] == 0);
		BSPCfd.loadNortalix();
	}

	/** Starts CmdParse with the intent as another app does, the engine being set up. */
	private static CmdParse cmdParse(Intent it) throws Exception {
		engineSetUp();
		return Robolectric.buildActivity(CmdParse.class, it).setup().get();
	}

	/** Runs pbcore with the intent and gives it its surface, as the window does. */
	static pbcore player(Intent it) throws Exception {
		engineSetUp();
		// an engine set-up or thumbnail maker still running from an earlier screen holds BSPCfd busy
		waitFor(() -> !BSPThumbMaker.isRunning() && BSPCfd.ensureLoaded(ctx()));
		pbcore p = Robolectric.buildActivity(pbcore.class, it).setup().get();
		p.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder());
		return p;
	}

	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null)
					return t;
			}
		return null;
	}

	private static void playsToTheEnd(pbcore p, int ms) throws InterruptedException {
		SeekBar bar = find(p.getWindow().getDecorView(), SeekBar.class);
		waitFor(() -> bar.getMax() == ms);
		waitFor(p::isFinishing);
		assertEquals(0, shadowOf(p).getResultCode());
	}

	/** The files mapped in this process whose names start with the codec's path. */
	private static Set<String> codecLoads(String codec) {
		Set<String> names = new HashSet<>();
		try {
			for (String line : Files.readAllLines(new File("/proc/self/maps").toPath()))
				if (line.contains(codec))
					names.add(line.substring(line.indexOf(codec)));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return names;
	}

	private static Intent view(Uri data, String type) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(data, type).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	// ---- jobs ----

	@Test
	public void viewOfALocalFilePlaysItToTheEnd() throws Exception {
		File f = file("song.wav", wav(300));
		CmdParse c = cmdParse(view(Uri.fromFile(f), "audio/wav"));
		Intent p = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals(pbcore.class.getName(), p.getComponent().getClassName());
		assertTrue(p.getBooleanExtra("com.nortalix.bsplayeran.fromfm", false));
		assertEquals(0, p.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		playsToTheEnd(player(p), 300);
	}

	public static class Provider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return "audio/wav"; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public ParcelFileDescriptor openFile(Uri u, String mode) {
			try {
				return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (Exception e) {
				return null;
			}
		}
	}

	@Test
	public void viewOfAContentUriPlaysThroughADescriptor() throws Exception {
		Robolectric.setupContentProvider(Provider.class, "test.media");
		file("clip.wav", wav(250));
		CmdParse c = cmdParse(view(Uri.parse("content://test.media/clip.wav"), null));
		Intent p = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals("content://test.media/clip.wav", p.getDataString());
		playsToTheEnd(player(p), 250);
	}

	@Test
	public void viewOfAnHttpUrlIsProbedThenPlayedFromTheServer() throws Exception {
		String url = serve("/live.wav", "audio/x-wav", wav(400));
		Intent p = shadowOf(cmdParse(view(Uri.parse(url), null))).getNextStartedActivityForResult().intent;
		assertEquals(url, p.getDataString());
		playsToTheEnd(player(p), 400);
	}

	@Test
	public void viewOfAnSmbUrlGetsTheStoredCredentials() throws Exception {
		ObjectOutputStream os = new ObjectOutputStream(ctx().openFileOutput("smbhosts.dat", 0));
		os.writeObject(new ArrayList<>(Arrays.asList("nas*" + PrefUtils.encryptSmbUrl("smb://joe:pw@nas/"))));
		os.close();
		Intent p = shadowOf(cmdParse(view(Uri.parse("smb://nas/films/a.avi"), null))).getNextStartedActivityForResult().intent;
		assertTrue(p.getBooleanExtra("com.nortalix.bsplayeran.needsmbdec", false));
		assertEquals("smb://joe:pw@nas/films/a.avi", PrefUtils.decryptSmbUrl(p.getDataString()));
	}

	@Test
	public void sharedTextWithALinkIsPlayed() throws Exception {
		String url = serve("/shared.wav", "audio/x-wav", wav(200));
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Listen to this: " + url + "\nsent from my phone");
		Intent p = shadowOf(cmdParse(send)).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, p.getAction());
		assertEquals(url, p.getDataString());
		playsToTheEnd(player(p), 200);
	}

	@Test
	public void aLocalPlaylistFileOpensInTheMainScreenAndQueuesItsEntries() throws Exception {
		file("song.wav", wav(100));
		file("other.wav", wav(100));
		file("unlisted.wav", wav(100));
		File f = file("list.m3u", "#EXTM3U\n# a comment\nsong.wav\n\nother.wav\n".getBytes());
		CmdParse c = cmdParse(view(Uri.fromFile(f), "audio/x-mpegurl"));
		Intent m = shadowOf(c).getNextStartedActivity();
		assertEquals(BSPMain_new.class.getName(), m.getComponent().getClassName());
		assertEquals(f.getPath(), m.getStringExtra("fileName"));
		assertTrue(m.getBooleanExtra("bspoptwpl", false));
		assertTrue(c.isFinishing());
		BSPMain_new main = Robolectric.buildActivity(BSPMain_new.class, m).setup().get();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		PlaylistStore store = new PlaylistStore(ctx()).open();
		Cursor queued = store.getQueueCursor();
		assertEquals(2, queued.getCount());
		queued.close();
		store.close();
	}

	@Test
	public void aRemotePlaylistIsProbedDownloadedAndOpened() throws Exception {
		String body = "#EXTM3U\nhttp://127.0.0.1/a.mp3\n";
		String url = serve("/radio", "audio/x-mpegurl", body.getBytes());
		CmdParse c = cmdParse(view(Uri.parse(url), null));
		waitFor(c::isFinishing);
		Intent m = shadowOf(c).getNextStartedActivity();
		assertEquals(BSPMain_new.class.getName(), m.getComponent().getClassName());
		File list = new File(m.getStringExtra("fileName"));
		assertEquals(body, new String(Files.readAllBytes(list.toPath())));
		assertEquals(url, new String(Files.readAllBytes(new File(PrefUtils.replaceExtension(list.getPath(), ".url")).toPath())).trim());
	}

	@Test
	public void aFailedPlaylistDownloadOpensNothing() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int[] requests = {0};
		// the probe finds a playlist, the download after it fails
		server.createContext("/gone", ex -> {
			ex.getResponseHeaders().add("Content-Type", "audio/x-mpegurl");
			ex.sendResponseHeaders(requests[0]++ == 0 ? 200 : 404, 16);
			ex.getResponseBody().write(new byte[16]);
			ex.close();
		});
		server.start();
		CmdParse c = cmdParse(view(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/gone"), null));
		waitFor(c::isFinishing);
		assertEquals(2, requests[0]);
		assertNull(shadowOf(c).getNextStartedActivity());
	}

	/** A new app process: nothing loaded, no paths set, and this test's data folder has no engine libraries yet. */
	private static void newProcess() throws Exception {
		for (String name : new String[] {"ready", "nortalixLoaded"}) {
			Field f = BSPCfd.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setBoolean(null, false);
		}
		BSPCfd.ffmpegPath = null;
		BSPCfd.pathsChecked = false;
	}

	@Test
	public void firstStartSetsTheEngineUpThenOpensTheFile() throws Exception {
		newProcess();
		Intent it = view(Uri.fromFile(file("first.wav", wav(100))), null);
		assertFalse(BSPCfd.ensureLoaded(ctx()));
		CmdParse first = Robolectric.buildActivity(CmdParse.class, it).setup().get();
		waitFor(first::isFinishing);
		String nlibs = ctx().getApplicationInfo().dataDir + "/nlibs/";
		assertTrue(new File(nlibs + "libffmpeg" + BSPCfd.libSuffix).isFile());
		assertTrue(new File(nlibs + "libcpdmod2_v20.so").isFile());
		assertTrue(new File(nlibs + "libNortaLix24_v20.so").isFile());
		assertTrue(BSPCfd.ensureLoaded(ctx()));
		Intent again = shadowOf(first).getNextStartedActivity();
		assertEquals(it.getData(), again.getData());
		CmdParse c = Robolectric.buildActivity(CmdParse.class, again).setup().get();
		assertEquals(pbcore.class.getName(), shadowOf(c).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void anInstalledCodecAddOnIsExtractedWhenANewProcessOpensAFile() throws Exception {
		// the engine was set up in this data folder by an earlier process
		newProcess();
		engineSetUp();
		newProcess();
		// an add-on codec package is installed; its libarm resource holds the ac3 codec
		String addOn = "com.nortalix.bspandroid.data.d2";
		PackageInfo pi = new PackageInfo();
		pi.packageName = addOn;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = addOn;
		shadowOf(ctx().getPackageManager()).installPackage(pi);
		File list = file("addon", "ffmpegac3 libffmpeg.so\nend\n".getBytes());
		Resources own = ctx().getResources();
		ShadowPackageManager.resources.put(addOn, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String type, String pkg) {
				return "libarm".equals(name) && "raw".equals(type) && addOn.equals(pkg) ? 1 : 0;
			}

			@Override
			public AssetFileDescriptor openRawResourceFd(int id) {
				try {
					return new AssetFileDescriptor(ParcelFileDescriptor.open(list, ParcelFileDescriptor.MODE_READ_ONLY), 0, list.length());
				} catch (java.io.IOException e) {
					throw new AssertionError(e);
				}
			}
		});
		CmdParse c = Robolectric.buildActivity(CmdParse.class, view(Uri.fromFile(file("ac3.wav", wav(100))), null)).setup().get();
		assertEquals(pbcore.class.getName(), shadowOf(c).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(new File(ctx().getApplicationInfo().dataDir + "/nlibs/libffmpegac3" + BSPCfd.libSuffix).isFile());
		shadowOf(ctx().getPackageManager()).deletePackage(addOn);
		ShadowPackageManager.resources.remove(addOn);
	}

	@Test
	public void aFailedEngineSetupShowsTheMarketDialog() throws Exception {
		newProcess();
		// the codec cannot be written: its name is taken by a folder that is not empty
		File blocked = new File(ctx().getApplicationInfo().dataDir + "/nlibs/libffmpeg" + BSPCfd.libSuffix + "/x");
		assertTrue(blocked.mkdirs());
		// on the launcher start
		Robolectric.buildActivity(BSPMain_new.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(BSPCfd.cpuDescription + " library is not available. Please download it from the market.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// from another app, with the CPU package installed at a version the engine refuses
		ShadowAlertDialog.reset();
		newProcess();
		File cpu = new File(ctx().getFilesDir(), "cpu");
		new File(cpu, "lib").mkdirs();
		Files.write(new File(cpu, "lib/libffmpeg" + BSPCfd.libSuffix).toPath(), new byte[8]);
		PackageInfo outdated = new PackageInfo();
		outdated.packageName = BSPCfd.cpuPackage;
		outdated.versionCode = 4900;
		outdated.applicationInfo = new ApplicationInfo();
		outdated.applicationInfo.packageName = BSPCfd.cpuPackage;
		outdated.applicationInfo.dataDir = cpu.getPath();
		shadowOf(ctx().getPackageManager()).installPackage(outdated);
		CmdParse c = Robolectric.buildActivity(CmdParse.class, view(Uri.fromFile(file("b.wav", wav(100))), null)).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(BSPCfd.cpuDescription + " library is outdated. Please download new version from the market.", shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://market.android.com/details?id=" + BSPCfd.cpuPackage, shadowOf(c).getNextStartedActivity().getDataString());
		assertTrue(c.isFinishing());
		shadowOf(ctx().getPackageManager()).deletePackage(BSPCfd.cpuPackage);
		blocked.delete();
		blocked.getParentFile().delete();
		engineSetUp();
	}

	@Test
	public void aFailedFirstTryIsRetriedOnMediaPlayer() throws Exception {
		File f = file("movie.mp4", "not a stream the engine decodes".getBytes());
		CmdParse c = cmdParse(view(Uri.fromFile(f), "video/mp4"));
		Intent first = shadowOf(c).getNextStartedActivityForResult().intent;
		pbcore p = player(first);
		waitFor(p::isFinishing);
		assertEquals(pbcore.RESULT_RETRY, shadowOf(p).getResultCode());

		shadowOf(c).receiveResult(first, pbcore.RESULT_RETRY, null);
		Intent retry = shadowOf(c).getNextStartedActivity();
		assertTrue(retry.getBooleanExtra("com.nortalix.bsplayeran.hwretry", false));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer[] created = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> created[0] = mp);
		player(retry);
		assertNotNull(created[0]);
		assertEquals(DataSource.toDataSource(f.getPath()), shadowOf(created[0]).getDataSource());
	}

	@Test
	public void anAudioOnlyItemOnMediaPlayerStartsWhenItsSizeComesAfterPreparation() throws Exception {
		File f = file("talk.mp3", "audio the engine left to MediaPlayer".getBytes());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
		MediaPlayer[] created = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> created[0] = mp);
		pbcore p = player(new Intent(ctx(), pbcore.class).putExtra("com.nortalix.bsplayeran.fName", f.getPath()).putExtra("com.nortalix.bsplayeran.hwretry", true));
		waitFor(() -> shadowOf(created[0]).isPrepared());
		// the platform then reports the size of a stream without video, 0x0
		Field sizeListener = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
		sizeListener.setAccessible(true);
		((MediaPlayer.OnVideoSizeChangedListener) sizeListener.get(created[0])).onVideoSizeChanged(created[0], 0, 0);
		SeekBar bar = find(p.getWindow().getDecorView(), SeekBar.class);
		waitFor(() -> bar.getMax() == 2000);
		p.surfaceDestroyed(null);
	}

	@Test
	public void thePlayQueuePlaysOnAndIsRecordedInTheLibrary() throws Exception {
		PlaylistStore store = new PlaylistStore(ctx()).open();
		String first = file("a.wav", wav(150)).getPath();
		long a = store.addFile(first, "a", 0, 0, 0, 0);
		long b = store.addFile(file("b.wav", wav(150)).getPath(), "b", 0, 0, 0, 0);
		store.addToQueue(a, 1);
		store.addToQueue(b, 2);
		pbcore p = player(new Intent(ctx(), pbcore.class).putExtra("com.nortalix.bsplayeran.fName", first)
				.putExtra("com.nortalix.bsplayeran.fID", a).putExtra("com.nortalix.bsplayeran.mTitle", "a"));
		waitFor(() -> "b".equals(p.getTitle().toString()));
		waitFor(p::isFinishing);
		for (long id : new long[] {a, b}) {
			Cursor cur = store.getFile(id);
			assertEquals(1, cur.getInt(3));
			assertEquals(150, cur.getInt(6));
			cur.close();
		}
		store.close();
	}

	@Test
	public void aCodecPickedInThePlayersSettingsIsUsedWhenTheItemRestarts() throws Exception {
		pbcore p = player(new Intent(ctx(), pbcore.class).putExtra("com.nortalix.bsplayeran.fName", file("c.wav", wav(1000)).getPath()));
		// the engine stays set up in the data folder of the test that set it up
		String engineDir = new File(BSPCfd.ffmpegPath).getParentFile().getParent();
		FilesTest.option(p, 3);
		Intent settings = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(1, settings.getIntExtra("com.nortalix.bsplayeran.prefFrom", 0));
		// Android's order: the settings cover the player and its surface goes, the result comes, the surface comes back
		p.surfaceDestroyed(null);
		// what the settings' codec picker does before they end with 0xEA60
		new File(ctx().getApplicationInfo().dataDir + "/nlibs").mkdirs();
		String lib = new File(System.getProperty("java.library.path"), "libffmpeg.so").getPath();
		assertTrue(BSPCfd.installCodec(ctx(), lib));
		PrefUtils.putBooleanPref(ctx(), "pdefcodec", false);
		shadowOf(p).receiveResult(settings, 0xea60, null);
		p.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder());
		// the item goes on, played by the engine from the installed codec
		String codec = new File(BSPCfd.ffmpegCodecPath).getCanonicalPath();
		waitFor(() -> !codecLoads(codec).isEmpty());
		playsToTheEnd(p, 1000);
		// while the engine holds it, a file that is no codec is refused and the codec is installed again,
		// then taken anew for the next item
		Set<String> loaded = codecLoads(codec);
		assertFalse(BSPCfd.installCodec(ctx(), file("codec.so", "text".getBytes()).getPath()));
		assertTrue(BSPCfd.installCodec(ctx(), lib));
		playsToTheEnd(player(new Intent(ctx(), pbcore.class).putExtra("com.nortalix.bsplayeran.fName", file("d.wav", wav(1300)).getPath())), 1300);
		assertFalse(loaded.containsAll(codecLoads(codec)));
		PrefUtils.putBooleanPref(ctx(), "pdefcodec", true);
		BSPCfd.setPathsAndCodec(ctx(), engineDir);
	}

	@Test
	public void aPlayingStreamCanBeSaved() throws Exception {
		byte[] body = wav(3000);
		String url = serve("/save.wav", "audio/x-wav", body);
		pbcore p = player(new Intent(ctx(), pbcore.class).putExtra("com.nortalix.bsplayeran.fName", url));
		FilesTest.option(p, 2);
		AlertDialog d = (AlertDialog) ((DialogFragment) p.getSupportFragmentManager().findFragmentByTag("DLGSAVSTRR")).getDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "save.wav");
		waitFor(() -> saved.length() == body.length);
		p.surfaceDestroyed(null);
	}

	// ---- rules ----

	@Test
	public void cmdParseRetriesOnlyOnNonFinalResults() throws Exception {
		File f = file("r.wav", wav(100));
		for (int code : new int[] {0, 2, 4, 9, 1, -1}) {
			CmdParse c = cmdParse(view(Uri.fromFile(f), null));
			Intent p = shadowOf(c).getNextStartedActivityForResult().intent;
			shadowOf(c).receiveResult(p, code, null);
			Intent again = shadowOf(c).getNextStartedActivity();
			assertEquals("result " + code, code == 1 || code == -1, again != null && again.getBooleanExtra("com.nortalix.bsplayeran.hwretry", false));
			assertTrue(c.isFinishing());
		}
	}

	@Test
	public void playlistFetcherTellsPlaylistsByContentType() throws Exception {
		String[][] types = {{"audio/x-mpegurl", "2"}, {"audio/x-scpls", "1"}, {"audio/scpls", "1"}, {"audio/mpeg", "101"}, {"video/mp4", "0"}};
		for (String[] t : types) {
			PlaylistFetcher pf = new PlaylistFetcher(null, serve("/" + t[0], t[0], new byte[64]));
			pf.start();
			pf.join(5000);
			assertEquals(t[0], Integer.parseInt(t[1]), pf.getPlaylistType());
		}
		server.stop(0);
		PlaylistFetcher gone = new PlaylistFetcher(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/x");
		server = null;
		gone.start();
		gone.join(5000);
		assertEquals(0, gone.getPlaylistType());
	}

	@Test
	public void aCancelledPlaylistFetcherTellsNoType() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		CountDownLatch cancelled = new CountDownLatch(1);
		// a playlist whose first bytes come at once and the rest only after the fetch was cancelled
		server.createContext("/slow.m3u", ex -> {
			ex.getResponseHeaders().add("Content-Type", "audio/x-mpegurl");
			ex.sendResponseHeaders(200, 16);
			OutputStream os = ex.getResponseBody();
			os.write(new byte[8]);
			os.flush();
			try {
				cancelled.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			os.write(new byte[8]);
			os.close();
		});
		server.start();
		PlaylistFetcher pf = new PlaylistFetcher(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u");
		pf.start();
		pf.join(500);
		pf.cancel();
		cancelled.countDown();
		pf.join(5000);
		assertTrue(pf.isFinished());
		assertEquals(0, pf.getPlaylistType());
	}

	@Test
	public void onlyALoadableLibraryIsInstalledAsCustomCodec() throws Exception {
		new File(ctx().getApplicationInfo().dataDir + "/nlibs").mkdirs();
		File lib = null;
		for (String dir : System.getProperty("java.library.path").split(File.pathSeparator))
			if (new File(dir, "libffmpeg.so").isFile())
				lib = new File(dir, "libffmpeg.so");
		assertTrue(BSPCfd.installCodec(ctx(), lib.getPath()));
		assertTrue(new File(BSPCfd.ffmpegCodecPath).isFile());
		assertFalse(BSPCfd.installCodec(ctx(), file("codec.so", "text".getBytes()).getPath()));
		assertNull(BSPCfd.ffmpegCodecPath);
		// a library without the codec interface is no codec either
		assertFalse(BSPCfd.installCodec(ctx(), new File(lib.getParent(), "libcpdmod2.so").getPath()));
	}
}
