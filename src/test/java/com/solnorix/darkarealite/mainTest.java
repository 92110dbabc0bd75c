package com.solnorix.darkarealite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;

import solnorix.gxdriverandroid;
import stubs.shadowgxdriverandroid;

@RunWith(RobolectricTestRunner.class)
public class mainTest {

	/**
	 * Folder that the activity copies init.gec into and that the engine gets as its root path.
	 */
	final File folder = new File(Environment.getExternalStorageDirectory(), "darkarealite");

	@Before
	public void newengine() {
		shadowgxdriverandroid.reset();
	}

	@Test
	public void launchcopiesinitandstartsengineonceithassurfacesizeandfocus() throws Exception {
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		// The copy already exists after setup, before any surface.
		assertArrayEquals(Files.readAllBytes(new File("res/raw/init.gec").toPath()), Files.readAllBytes(new File(folder, "init.gec").toPath()));
		host.surface(controller.get(), 480, 800);
		// A surface without focus must not start the engine, even given 100 ms.
		host.sleep(100);
		assertFalse(shadowgxdriverandroid.started);

		controller.windowFocusChanged(true);
		host.await(() -> shadowgxdriverandroid.started);
		assertEquals(480, shadowgxdriverandroid.width);
		assertEquals(800, shadowgxdriverandroid.height);
		assertEquals(folder.getAbsolutePath(), shadowgxdriverandroid.rootpath);
		// The shadow measures init.gec in the root path when main runs, so this proves the copy
		// was complete by then.
		assertEquals(new File("res/raw/init.gec").length(), shadowgxdriverandroid.initsize);
		controller.pause().stop();
	}

	/** Resources whose raw stream hands out at most 4 bytes a read, as a stream may. */
	@Implements(Resources.class)
	public static class tricklingresources extends ShadowResources {
		@Implementation
		protected InputStream openRawResource(int id) throws IOException {
			return new FileInputStream("res/raw/init.gec") {
				@Override
				public int read(byte[] b) throws IOException {
					// Routes the one-array read through the capped read, so both read forms hand
					// out at most 4 bytes.
					return read(b, 0, b.length);
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 4));
				}
			};
		}
	}

	@Test
	@Config(shadows = tricklingresources.class)
	public void copytakesthewholeresourcewhenitcomesinpieces() throws Exception {
		// The comparison after shows the copy keeps reading until the stream ends rather than
		// taking one read's worth.
		Robolectric.buildActivity(main.class).setup().pause().stop();
		assertArrayEquals(Files.readAllBytes(new File("res/raw/init.gec").toPath()), Files.readAllBytes(new File(folder, "init.gec").toPath()));
	}

	@Test
	public void failedcopymakesnodriverandlifecycleskipsit() throws Exception {
		folder.getParentFile().mkdirs();
		// A plain file where the folder should be makes the copy fail.
		assertTrue(folder.createNewFile());
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		controller.pause().resume().pause().stop();
		// With no driver made, pause, resume and stop must still pass without error and the engine
		// must never start.
		assertNull(controller.get().ptr_gxdriverandroid);
		assertFalse(shadowgxdriverandroid.started);
	}

	@Test
	public void framesrunwhileresumedandeglisreleasedwhilepaused() {
		ActivityController<main> controller = host.launch(480, 800);
		assertEquals(1, host.egl("surfaces"));
		assertEquals(1, host.egl("contexts"));

		controller.pause();
		// Polled because the view thread releases the surface and context on its own.
		host.await(() -> host.egl("surfaces") == 0 && host.egl("contexts") == 0);
		int frames = shadowgxdriverandroid.frames, swaps = host.egl("swaps");
		host.sleep(100);
		// No frame or swap may happen while paused; 100 ms is several 16 ms swaps' worth.
		assertEquals(frames, shadowgxdriverandroid.frames);
		assertEquals(swaps, host.egl("swaps"));

		int made = host.egl("windowsurfaces");
		controller.resume();
		host.await(() -> host.egl("swaps") > swaps);
		// Resuming makes exactly one new window surface and one context again.
		assertEquals(made + 1, host.egl("windowsurfaces"));
		assertEquals(1, host.egl("contexts"));

		// a new size makes a new window surface in place of the old one
		host.surface(controller.get(), 800, 480);
		host.await(() -> host.egl("windowsurfaces") == made + 2);
		// Two window surfaces made but one alive shows the old one was destroyed.
		assertEquals(1, host.egl("surfaces"));
		controller.pause().stop();
	}

	@Test
	public void touchesreachtheengineforslotszerotothree() {
		ActivityController<main> controller = host.launch(480, 800);
		SurfaceView view = host.view(controller.get());

		view.dispatchTouchEvent(host.touch(MotionEvent.ACTION_DOWN, new int[] {0}, 10, 20));
		// Each event reports all four slots in order as id, state, x, y, where state 1 means down.
		assertTouches(new int[][] {{0, 1, 10, 20}, {1, 0, 0, 0}, {2, 0, 0, 0}, {3, 0, 0, 0}});
		view.dispatchTouchEvent(host.touch(MotionEvent.ACTION_MOVE, new int[] {0}, 30, 40));
		assertTouches(new int[][] {{0, 1, 30, 40}, {1, 0, 0, 0}, {2, 0, 0, 0}, {3, 0, 0, 0}});
		// The pointer index bits mark pointer 1 as the one going down.
		view.dispatchTouchEvent(host.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 1}, 30, 40, 50, 60));
		assertTouches(new int[][] {{0, 1, 30, 40}, {1, 1, 50, 60}, {2, 0, 0, 0}, {3, 0, 0, 0}});
		// Pointer id 4 lies outside slots 0 to 3 and changes nothing.
		view.dispatchTouchEvent(host.touch(MotionEvent.ACTION_MOVE, new int[] {0, 1, 4}, 31, 41, 51, 61, 70, 80));
		assertTouches(new int[][] {{0, 1, 31, 41}, {1, 1, 51, 61}, {2, 0, 0, 0}, {3, 0, 0, 0}});
		view.dispatchTouchEvent(host.touch(MotionEvent.ACTION_UP, new int[] {0}, 32, 42));
		// Slot 0 is up but keeps its last position, and slot 1, absent from the event, stays down.
		assertTouches(new int[][] {{0, 0, 32, 42}, {1, 1, 51, 61}, {2, 0, 0, 0}, {3, 0, 0, 0}});
		// Five events with four slots each give 20 calls.
		assertEquals(20, shadowgxdriverandroid.touches.size());
		controller.pause().stop();
	}

	static void assertTouches(int[][] slots) {
		int n = shadowgxdriverandroid.touches.size();
		// Compares only the four calls made by the latest event.
		assertArrayEquals(slots, shadowgxdriverandroid.touches.subList(n - 4, n).toArray());
	}

	@Test
	public void stopendstheengineandtheviewthread() {
		ActivityController<main> controller = host.launch(480, 800);
		Thread viewthread = ReflectionHelpers.getStaticField(gxdriverandroid.class, "ptr_viewthread");
		controller.pause().stop();
		// Stop asks the engine to exit, its main returns, the view thread ends and no EGL surface
		// stays alive.
		assertTrue(shadowgxdriverandroid.exitasked);
		assertTrue(shadowgxdriverandroid.returned);
		assertFalse(viewthread.isAlive());
		assertEquals(0, host.egl("surfaces"));
	}

	@Test
	public void stopbeforetheenginebeganstillendsit() {
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		Thread viewthread = ReflectionHelpers.getStaticField(gxdriverandroid.class, "ptr_viewthread");
		controller.pause().stop();
		// The test expects main to have run and returned even though no surface or focus was ever
		// given.
		assertTrue(shadowgxdriverandroid.returned);
		assertFalse(viewthread.isAlive());
	}
}
