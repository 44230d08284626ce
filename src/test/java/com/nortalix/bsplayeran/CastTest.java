/*
 * Drives casting end to end under Robolectric. connect() opens the main screen's cast item and
 * picks its single route, player() starts pbcore on a path or link, and the tests read the
 * receiver's duration and position back from the player's seek bar. waitFor pumps the main looper
 * in real time while background threads answer, and idleFor advances the virtual clock that drives
 * the player's ticks. Other tests call MediaHttpServer directly on loopback port 8585 for status
 * codes, ranges and ETags, while a JDK HttpServer serves the pages that video links resolve
 * against. tearDown resets CastManager's static state so each test starts disconnected.
 */
package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Casting (CastManager, BSPCastPB) to the stand-in receiver from the main screen's cast item and the
 * player, MediaHttpServer's answers, and YouTube links (BSPYTParse with the bpchelper stand-in).
 * Needs the native stand-ins on java.library.path.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
	/**
	 * Created lazily by the first serve() call in a test; every later call adds a context to it,
	 * so all paths share one base URL. tearDown stops it.
	 */
	private HttpServer server;
	/**
	 * Built once by castItem(), so connecting and the later stop click act on the same activity.
	 */
	private BSPMain_new main;

	@After
	public void tearDown() throws Exception {
		if (server != null)
			server.stop(0);
		System.clearProperty("bpchelper.service");
		// a new app process: the shared CastManager lets go of its route, session and server
		Field instance = CastManager.class.getDeclaredField("instance"), refs = CastManager.class.getDeclaredField("refCount");
		instance.setAccessible(true);
		refs.setAccessible(true);
		if (instance.get(null) != null) {
			// Forcing refCount to 1 makes the single release() call the last reference, whatever
			// count the test left behind.
			refs.setInt(null, 1);
			CastManager.release();
		}
		// Zeroed even when no instance existed, so the next test's first use starts the count
		// afresh.
		refs.setInt(null, 0);
	}

	// ---- helpers ----

	private static void idle() {
		// Runs every main-looper task that is due, without advancing the virtual clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 500 times at 10 ms of real time each (about 5 s), idling the main looper after
	 * each sleep so callbacks posted from server or cast threads run; the final assertion fails
	 * the test on timeout.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Advances Robolectric's clock by ms and runs the delayed tasks that fall due, such as the
	 * player's 500 ms clock; no real time passes.
	 */
	private static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The head of an MP4 file whose movie header gives the duration, then some media bytes. */
	private static byte[] mp4(int ms) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// ftyp box: size 16 is the 8-byte header plus the brand isom and a minor version of 0.
		o.writeBytes(be(16));
		o.writeBytes("ftypisom".getBytes());
		o.writeBytes(be(0));
		// moov box: size 36 is its 8-byte header plus the 28-byte mvhd inside it.
		o.writeBytes(be(36));
		o.writeBytes("moov".getBytes());
		o.writeBytes(be(28));
		o.writeBytes("mvhd".getBytes());
		// mvhd version 0: 12 zero bytes cover version/flags and the creation and modification
		// times. A timescale of 1000 follows, so the duration counts milliseconds; mp4(5000)
		// therefore gives the 5000 the seek bar's max is expected to reach.
		o.writeBytes(new byte[12]);
		o.writeBytes(be(1000));
		o.writeBytes(be(ms));
		// mdat size 1008 is its 8-byte header plus the 1000 zero bytes that follow; the whole
		// array is 16 + 36 + 1008 = 1060 bytes.
		o.writeBytes(be(1008));
		o.writeBytes("mdat".getBytes());
		o.writeBytes(new byte[1000]);
		return o.toByteArray();
	}

	private static byte[] be(int v) {
		// Big-endian; each cast keeps the low 8 bits of its shift, so be(1008) gives 0, 0, 3, 240.
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}

	private static File file(String name, byte[] data) throws Exception {
		// Written to the application's files directory, which is the path the player and
		// MediaHttpServer are later given.
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	/** Serves body on a loopback port; returns the base URL. */
	private String serve(String path, String body) throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, ex -> {
			byte[] b = body.getBytes("ISO-8859-1");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The cast item of the main screen's menu, as a click on it does: the route chooser or the stop dialog. */
	private AlertDialog castItem() {
		if (main == null)
			main = Robolectric.buildActivity(BSPMain_new.class).setup().get();
		// performIdentifierAction returns true only when the item was handled. The newest dialog
		// is then the route chooser while disconnected, or the stop dialog while connected.
		assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.media_route_menu_item, 0));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks the receiver on this machine in the chooser; the app is launched on it. */
	private void connect() throws Exception {
		AlertDialog chooser = castItem();
		// Exactly one route must be offered, so item 0 is always that receiver.
		assertEquals(1, chooser.getListView().getCount());
		shadowOf(chooser).clickOnItem(0);
		// The idle lets the session callbacks posted after the click run before the connection is
		// checked.
		idle();
		assertTrue(CastManager.isConnected());
	}

	/** The player on an item of the library, given its surface. */
	private static pbcore player(String path, long id) throws Exception {
		PlayerTest.engineSetUp();
		pbcore p = Robolectric.buildActivity(pbcore.class, new Intent(RuntimeEnvironment.getApplication(), pbcore.class)
				.putExtra("com.nortalix.bsplayeran.fName", path).putExtra("com.nortalix.bsplayeran.fID", id)).setup().get();
		// Robolectric makes no real surface, so the surface callback is called by hand with a fake
		// holder to let playback begin.
		p.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder());
		return p;
	}

	/**
	 * Pre-order depth-first search that can match the root itself; it returns the first match
	 * found, or null when none matches.
	 */
	private static <T extends View> T find(View v, Class<T> c) {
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

	private static SeekBar bar(pbcore p) {
		return find(p.getWindow().getDecorView(), SeekBar.class);
	}

	/**
	 * A GET to MediaHttpServer. NanoHTTPD 2.1.1 keeps the request headers of a kept-alive connection
	 * for its next requests, so the tests send a Range header last.
	 */
	private static HttpURLConnection get(String path, String header, String value) throws Exception {
		// 8585 is the fixed port MediaHttpServer listens on in these tests. The request is sent
		// only when the response code or a stream is first read.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8585" + path).openConnection();
		if (header != null)
			c.setRequestProperty(header, value);
		return c;
	}

	private static String mf1(File f) throws Exception {
		// Drops the path's leading slash and URL-encodes the rest, so inner slashes become %2F and
		// the path travels as one segment; /a/b.mp4 becomes /mf1/a%2Fb.mp4.
		return "/mf1/" + URLEncoder.encode(f.getPath().substring(1), "UTF-8");
	}

	// ---- jobs ----

	@Test
	public void theMainScreensCastItemConnectsAndThePlayerCastsALocalFile() throws Exception {
		connect();
		pbcore p = player(file("clip.mp4", mp4(5000)).getPath(), 0);
		// the receiver fetched the file from MediaHttpServer and read its length from the movie header
		waitFor(() -> bar(p).getMax() == 5000);
		// the player's clock, ticking every 500 ms, shows the position the receiver reports
		idleFor(1000);
		// One second of virtual time covers two 500 ms ticks, so the receiver must report at least
		// half a second played.
		assertTrue(bar(p).getProgress() >= 500);
	}

	@Test
	public void thePlayersControlsPauseResumeAndSeekOnTheReceiver() throws Exception {
		connect();
		pbcore p = player(file("clip.mp4", mp4(8000)).getPath(), 0);
		SeekBar bar = bar(p);
		waitFor(() -> bar.getMax() == 8000);
		// The first ImageButton in the player's tree is taken to be play/pause.
		ImageButton play = find(p.getWindow().getDecorView(), ImageButton.class);
		play.performClick();
		idleFor(500);
		int paused = bar.getProgress();
		idleFor(1000);
		// An unchanged position after another virtual second shows the receiver really paused.
		assertEquals(paused, bar.getProgress());
		bar.setProgress(4000);
		// Calls the seek bar callback directly, as a drag ending at 4000 would, so the player
		// seeks the receiver there.
		p.onStopTrackingTouch(bar);
		idleFor(500);
		assertEquals(4000, bar.getProgress());
		play.performClick();
		idleFor(1000);
		// Resumed at 4000, one virtual second later the position must have reached at least 4500.
		assertTrue(bar.getProgress() >= 4500);
	}

	@Test
	public void aCastWavHasItsLengthAndGoesOnLocallyWhereCastingStopped() throws Exception {
		connect();
		pbcore p = player(file("walk.wav", PlayerTest.wav(60000)).getPath(), 0);
		// the receiver read the length from the WAVE header
		waitFor(() -> bar(p).getMax() == 60000);
		idleFor(30000);
		assertTrue(bar(p).getProgress() >= 29000);
		// the player's cast item, then stop: the local engine goes on from there
		int cast = bar(p).getProgress();
		// FilesTest.option builds the player's options menu and clicks its cast item; while
		// connected this opens the stop dialog, and its positive button ends casting.
		FilesTest.option(p, R.id.media_route_menu_item);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(CastManager.isConnected());
		// A position that moves again shows the local engine playing. At least 29000 means it went
		// on from about where casting stopped instead of restarting at 0.
		waitFor(() -> bar(p).getProgress() != cast);
		assertTrue(bar(p).getProgress() >= 29000);
		p.surfaceDestroyed(null);
	}

	@Test
	public void stoppingCastingDisconnectsAndStopsServing() throws Exception {
		connect();
		File f = file("clip.mp4", mp4(5000));
		pbcore p = player(f.getPath(), 0);
		waitFor(() -> bar(p).getMax() == 5000);
		// While casting, the served file answers 200.
		assertEquals(200, get(mf1(f), null, null).getResponseCode());
		castItem().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(CastManager.isConnected());
		// Once casting stops the port is closed, so the request must be refused; any response
		// reaches the failing assertion below it.
		try {
			get(mf1(f), null, null).getResponseCode();
			assertTrue("still served", false);
		} catch (java.net.ConnectException expected) {
		}
	}

	@Test
	public void theMediaServerAnswersWholeRangedAndNotModified() throws Exception {
		File f = file("song.mp3", "0123456789".getBytes());
		// Serving a file directly, without casting, to check the HTTP answers alone.
		MediaHttpServer s = new MediaHttpServer(f.getPath());
		s.start();
		try {
			HttpURLConnection c = get("/mf2/" + URLEncoder.encode(f.getPath().substring(1), "UTF-8"), null, null);
			assertEquals(200, c.getResponseCode());
			// The content type follows the .mp3 extension, and /mf2 returns the whole body.
			assertEquals("audio/mpeg", c.getContentType());
			assertEquals("0123456789", new String(c.getInputStream().readAllBytes()));

			// The ETag from the /mf2 answer, sent back as If-None-Match on /mf1, yields 304, so
			// both prefixes name the same file for caching.
			c = get(mf1(f), "If-None-Match", c.getHeaderField("ETag"));
			assertEquals(304, c.getResponseCode());

			c = get(mf1(f), "Range", "bytes=2-5");
			assertEquals(206, c.getResponseCode());
			// The byte range is inclusive: 2-5 covers 4 bytes of the 10-byte file.
			assertEquals("bytes 2-5/10", c.getHeaderField("Content-Range"));
			assertEquals("2345", new String(c.getInputStream().readAllBytes()));
		} finally {
			s.stop();
		}
	}

	@Test
	public void aYouTubeLinkIsResolvedStoredInTheLibraryAndCast() throws Exception {
		String watch = "https://www.youtube.com/watch?v=aBc_12-xyZ0";
		// Both the watch URL and the short youtu.be form yield the 11-character id; a link on any
		// other host gives null.
		assertEquals("aBc_12-xyZ0", BSPYTParse.extractVideoId(watch));
		assertEquals("aBc_12-xyZ0", BSPYTParse.extractVideoId("https://youtu.be/aBc_12-xyZ0"));
		assertEquals("PLx1", BSPYTParse.extractPlaylistId(watch + "&list=PLx1"));
		assertEquals("PLx1", BSPYTParse.extractPlaylistId("https://www.youtube.com/playlist?list=PLx1"));
		assertNull(BSPYTParse.extractVideoId("http://127.0.0.1/aBc.mp4"));

		// the stand-in of the video service: a watch page with its title and stream
		serve("/watch", "<html><head><title>Night train</title></head><body><video><source src=\"/s.mp4?a=1&amp;b=2\"></video></body></html>");
		// The helper's service address is the base URL of the same server; tearDown clears the
		// property.
		System.setProperty("bpchelper.service", serve("/s.mp4", new String(mp4(3000), "ISO-8859-1")));
		connect();
		pbcore p = player(watch, 0);
		waitFor(() -> bar(p).getMax() == 3000);
		PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication()).open();
		// Casting the link created its library entry, named from the page's title element.
		assertEquals("Night train", store.getTrackInfo(store.getFileIdByPath(watch)).name);
		store.close();
	}

	// ---- rules ----

	@Test
	public void theMediaServerRefusesRangesPastTheEndServesThumbnailsAndForbidsWhatItCannotRead() throws Exception {
		File f = file("song.mp3", "0123456789".getBytes());
		PrefUtils.resetCacheDir();
		// A thumbnail is a .tjpg file in the cache directory, and /tf/ABC serves the file for key
		// ABC as image/jpeg.
		Files.write(new File(PrefUtils.getCacheDir(), "ABC.tjpg").toPath(), "jpeg".getBytes());
		MediaHttpServer s = new MediaHttpServer(f.getPath());
		s.start();
		try {
			HttpURLConnection c = get("/tf/ABC", null, null);
			assertEquals("image/jpeg", c.getContentType());
			assertEquals("jpeg", new String(c.getInputStream().readAllBytes()));

			// A path that names no readable file answers 403.
			assertEquals(403, get("/mf1/no%2Fsuch.mp4", null, null).getResponseCode());

			// A range that starts at the file's length (10 of 10 bytes) answers 416 with the
			// Content-Range asserted below.
			c = get(mf1(f), "Range", "bytes=10-");
			assertEquals(416, c.getResponseCode());
			assertEquals("bytes 0-0/10", c.getHeaderField("Content-Range"));
		} finally {
			s.stop();
		}
	}

	@Test
	public void theMediaServerAnswersARangeOfAFileOver2GbInPart() throws Exception {
		File big = new File(RuntimeEnvironment.getApplication().getFilesDir(), "long.mp4");
		try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
			// 3L << 30 gives a 3221225472-byte file, beyond what an int can count.
			r.setLength(3L << 30);
		}
		MediaHttpServer s = new MediaHttpServer(big.getPath());
		s.start();
		try {
			HttpURLConnection c = get(mf1(big), "Range", "bytes=1000-");
			assertEquals(206, c.getResponseCode());
			// The answer is capped at Integer.MAX_VALUE bytes, so the range from 1000 ends at 1000
			// + 2147483647 - 1 = 2147484646.
			assertEquals("bytes 1000-2147484646/3221225472", c.getHeaderField("Content-Range"));
			assertEquals(Integer.MAX_VALUE, c.getContentLengthLong());
			assertEquals(0, c.getInputStream().read());
		} finally {
			s.stop();
			big.delete();
		}
	}

	@Test
	public void whileCastingTheMediaServerServesNoOtherFile() throws Exception {
		connect();
		File f = file("clip.mp4", mp4(5000));
		File other = file("other.mp4", mp4(5000));
		pbcore p = player(f.getPath(), 0);
		waitFor(() -> bar(p).getMax() == 5000);
		// While f is being cast, another file on the same server is refused with 403.
		assertEquals(403, get(mf1(other), null, null).getResponseCode());
	}

	@Test
	public void whatTheReceiverCannotLoadEndsThePlayersItem() throws Exception {
		connect();
		// a file the server cannot read
		pbcore p = player("/no/such/clip.mp4", 0);
		waitFor(p::isFinishing);
		// a video link no service resolves
		pbcore q = player("https://youtu.be/aBc_12-xyZ0", 0);
		waitFor(q::isFinishing);
	}

	@Test
	public void aYouTubeLinkAlreadyInTheLibraryGetsTheResolvedTitle() throws Exception {
		String watch = "https://m.youtube.com/watch?v=Known_id";
		PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication()).open();
		// The link is already stored, so resolving it must keep this id and only update the
		// entry's name.
		long id = store.addFile(watch, watch, 0, 0, 0, 0);
		serve("/watch", "<title>Night train</title><video src=\"/s.mp4\"></video>");
		System.setProperty("bpchelper.service", serve("/s.mp4", new String(mp4(3000), "ISO-8859-1")));
		connect();
		pbcore p = player(watch, id);
		waitFor(() -> bar(p).getMax() == 3000);
		assertEquals(id, store.getFileIdByPath(watch));
		assertEquals("Night train", store.getTrackInfo(id).name);
		store.close();
	}
}
