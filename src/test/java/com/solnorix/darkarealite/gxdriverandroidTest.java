/*
 * Robolectric tests that drive the sound and download entry points of gxdriverandroid, calling its
 * private statics by reflection through host.engine as the engine would. Each test starts from a
 * reset engine shadow, a set-up main activity and a soundinit call. The tests read the driver's
 * private voice array to reach each voice's AudioTrack and its shadowaudiotrack, which records
 * rate, volumes and loop points. The download tests copy a local file and a small page served over
 * loopback, and check the running totals and the written bytes.
 */
package com.solnorix.darkarealite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.AudioTrack;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import solnorix.gxdriverandroid;
import stubs.shadowaudiotrack;
import stubs.shadowgxdriverandroid;

/** The engine's calls into the driver: sounds and downloads. */
@RunWith(RobolectricTestRunner.class)
public class gxdriverandroidTest {

	/**
	 * Values that soundgetstate returns, with loop as a flag bit passed in soundplay's flags.
	 */
	static final int stopped = 0, playing = 1, paused = 2, loop = 1 << 2;

	ActivityController<main> controller;

	/**
	 * The shadow's statics outlive a test, so they are cleared before the activity is built, and
	 * soundinit must run before any other sound call here.
	 */
	@Before
	public void create() {
		shadowgxdriverandroid.reset();
		controller = Robolectric.buildActivity(main.class).setup();
		host.engine("soundinit");
	}

	@After
	public void stop() {
		// A test that already stopped the activity has made it ask the engine to exit, so pausing
		// and stopping again is skipped.
		if (!shadowgxdriverandroid.exitasked) {
			controller.pause().stop();
		}
	}

	static AudioTrack track(int voice) {
		// Reads the driver's private per-voice array, then the AudioTrack field of the entry for
		// the voice; the test fails here if soundinit or soundreset has left the array null.
		Object[] voices = ReflectionHelpers.getStaticField(gxdriverandroid.class, "ptr_soundinstance");
		return ReflectionHelpers.getField(voices[voice], "ptr_audiotrack");
	}

	static shadowaudiotrack device(int voice) {
		return Shadow.extract(track(voice));
	}

	static void play(int voice, int bytes, int freq, int stereo, int gain, int pitch, int slide, int flags) {
		// The samples are all zero and bytes/2 shorts long, while the length goes in as a byte
		// count.
		host.engine("soundplay", voice, new short[bytes / 2], bytes, freq, stereo, gain, pitch, slide, flags);
	}

	static int state(int voice) {
		return host.engine("soundgetstate", voice);
	}

	@Test
	public void playsetsrateloopvolumesandposition() {
		// Mono 16-bit, so 8000 bytes are 4000 frames; loop end 4000 and loop count -1 show the
		// loop flag repeats the whole sound without end.
		play(0, 8000, 22050, 0, 255, 512, -128, loop);
		assertEquals(playing, state(0));
		// Pitch 256 leaves the rate as given, as voice 1 shows, so 512 doubles it: 22050 × 512 /
		// 256 = 44100.
		assertEquals(44100, track(0).getPlaybackRate());
		assertEquals(0, device(0).loopstart);
		assertEquals(4000, device(0).loopend);
		assertEquals(-1, device(0).loopcount);
		// slide -128 lowers gain_left to 127, which goes in setStereoVolume's second argument
		assertEquals(1.0f, device(0).leftvolume, 0.001f);
		assertEquals(127 / 255.0f, device(0).rightvolume, 0.001f);
		// The position is expected to be the byte count of the sound, 8000.
		assertEquals(8000, (int) host.engine("soundgetpos", 0));

		// Stereo with the same 8000 bytes gives 2000 four-byte frames, hence loop end 2000; no
		// loop flag gives loop count 0.
		play(1, 8000, 11025, 1, 128, 256, 64, 0);
		assertEquals(playing, state(1));
		assertEquals(11025, track(1).getPlaybackRate());
		assertEquals(2000, device(1).loopend);
		assertEquals(0, device(1).loopcount);
		assertEquals(95 / 255.0f, device(1).leftvolume, 0.001f);
		assertEquals(128 / 255.0f, device(1).rightvolume, 0.001f);
		assertEquals(8000, (int) host.engine("soundgetpos", 1));
	}

	@Test
	public void voicecontrolmovesthestateandreusesatrackthatfits() {
		play(0, 8000, 22050, 0, 255, 256, 0, 0);
		// The third argument comes out as the track's rate as it stands, and gain 200 with slide
		// 100 leaves the right side at 200 and lowers the left to 121.
		host.engine("soundupdate", 0, 200, 30000, 100);
		assertEquals(30000, track(0).getPlaybackRate());
		assertEquals(121 / 255.0f, device(0).leftvolume, 0.001f);
		assertEquals(200 / 255.0f, device(0).rightvolume, 0.001f);

		host.engine("soundpause", 0);
		assertEquals(paused, state(0));
		host.engine("soundresume", 0);
		assertEquals(playing, state(0));
		host.engine("soundstop", 0);
		assertEquals(stopped, state(0));
		// A voice never played reads as stopped with position 0.
		assertEquals(stopped, state(5));
		assertEquals(0, (int) host.engine("soundgetpos", 5));

		AudioTrack first = track(0);
		// 4000 bytes fit in the track made for 8000, so the same track is expected back.
		play(0, 4000, 22050, 0, 255, 256, 0, 0);
		assertSame(first, track(0));
		assertEquals(playing, state(0));
		assertEquals(4000, (int) host.engine("soundgetpos", 0));
		// 16000 bytes do not fit, so a new track is expected and the old one released.
		play(0, 16000, 22050, 0, 255, 256, 0, 0);
		assertNotSame(first, track(0));
		assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());

		AudioTrack last = track(0);
		// soundreset releases the last track and drops the voice array entirely.
		host.engine("soundreset");
		assertEquals(AudioTrack.STATE_UNINITIALIZED, last.getState());
		assertNull(ReflectionHelpers.getStaticField(gxdriverandroid.class, "ptr_soundinstance"));
	}

	@Test
	public void pauseandresumerestartonlythevoicesthatwereplaying() {
		play(0, 8000, 22050, 0, 255, 256, 0, loop);
		play(1, 8000, 22050, 0, 255, 256, 0, loop);
		play(2, 8000, 22050, 0, 255, 256, 0, 0);
		host.engine("soundpause", 1);
		host.engine("soundstop", 2);

		// Pausing the activity pauses voice 0; resuming brings back only the voice that was
		// playing, leaving voice 1, paused by the engine, paused and voice 2 stopped.
		controller.pause();
		assertEquals(paused, state(0));
		controller.resume();
		assertEquals(playing, state(0));
		assertEquals(paused, state(1));
		assertEquals(stopped, state(2));
	}

	@Test
	public void stopreleaseseveryvoice() {
		play(0, 8000, 22050, 0, 255, 256, 0, loop);
		play(3, 8000, 22050, 1, 255, 256, 0, 0);
		AudioTrack a = track(0), b = track(3);
		// Stopping the activity releases the track of each voice that played and drops the voice
		// array.
		controller.pause().stop();
		assertEquals(AudioTrack.STATE_UNINITIALIZED, a.getState());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, b.getState());
		assertNull(ReflectionHelpers.getStaticField(gxdriverandroid.class, "ptr_soundinstance"));
	}

	/** Downloads url to path, checking the running totals, and returns the bytes written. */
	static byte[] download(String url, String path, File target, int size) throws Exception {
		// A second open while one is open is expected to give 0.
		assertEquals(1, (int) host.engine("downloadopen", url, path));
		assertEquals(0, (int) host.engine("downloadopen", url, path));
		int total = 0, got;
		while ((got = host.engine("downloadprocess")) != -1) {
			// Each call must report a larger total than the last, so a call that returned with no
			// new bytes would fail here.
			assertEquals(true, got > total);
			total = got;
		}
		assertEquals(size, total);
		host.engine("downloadclose");
		// After close, -2 says no download is open.
		assertEquals(-2, (int) host.engine("downloadprocess"));
		return Files.readAllBytes(target.toPath());
	}

	@Test
	public void downloadfromfileandhttpreachesthefile() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "darkarealite");
		byte[] data = new byte[300 * 1024];
		new Random(1).nextBytes(data);
		File source = new File(folder, "source.bin");
		Files.write(source.toPath(), data);
		// A relative path is expected to land in the darkarealite folder, as the target shows.
		assertArrayEquals(data, download(source.toURI().toString(), "copy.bin", new File(folder, "copy.bin"), data.length));

		// The body comes after the headers, so no byte of it is there yet when the stream opens.
		byte[] page = "level data".getBytes("UTF-8");
		// Port 0 takes any free port; the server listens on loopback only, with a backlog of one.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket client = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
					// Reads request lines up to the blank line that ends the headers.
					while (!request.readLine().isEmpty()) {
					}
					client.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + page.length + "\r\n\r\n").getBytes("UTF-8"));
					// Holds back the body so the download opens before any of it has arrived.
					host.sleep(200);
					client.getOutputStream().write(page);
				}
				catch (IOException e) {
					throw new AssertionError(e);
				}
			}).start();
			File target = new File(folder, "level.bin");
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/level";
			assertArrayEquals(page, download(url, target.getAbsolutePath(), target, page.length));
		}

		// A missing file fails to open with 0 and leaves nothing open, so the next process call
		// gives -2.
		assertEquals(0, (int) host.engine("downloadopen", new File(folder, "missing").toURI().toString(), "x.bin"));
		assertEquals(-2, (int) host.engine("downloadprocess"));
	}
}
