package com.solnorix.darkarealite;

import android.view.MotionEvent;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.shadowgxdriverandroid;

/**
 * Starts the app under Robolectric as its host, plays the host's part (surface, focus, touches,
 * pause, resume, stop) and prints what the engine stand-in received. Not part of the test run:
 * mvn test -Dtest=start
 */
@RunWith(RobolectricTestRunner.class)
public class start {

	@Test
	public void run() {
		ActivityController<main> controller = host.launch(480, 800);
		System.out.println("engine main: " + shadowgxdriverandroid.width + "x" + shadowgxdriverandroid.height + " in " + shadowgxdriverandroid.rootpath);
		System.out.println("init.gec: " + shadowgxdriverandroid.initsize + " bytes");

		SurfaceView view = host.view(controller.get());
		view.dispatchTouchEvent(host.touch(MotionEvent.ACTION_DOWN, new int[] {0}, 100, 200));
		view.dispatchTouchEvent(host.touch(MotionEvent.ACTION_MOVE, new int[] {0}, 120, 240));
		view.dispatchTouchEvent(host.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] {0, 1}, 120, 240, 300, 400));
		view.dispatchTouchEvent(host.touch(MotionEvent.ACTION_UP, new int[] {0}, 120, 240));
		for (int[] t : shadowgxdriverandroid.touches) {
			System.out.println("settouchstate(" + t[0] + ", " + t[1] + ", " + t[2] + ", " + t[3] + ")");
		}

		// Lets frames run for 200 ms before pausing.
		host.sleep(200);
		controller.pause();
		// The wait after pausing lets the view thread finish its last frame, so the two counts
		// printed next should match if no frames run while paused.
		host.sleep(100);
		System.out.println("frames before pause: " + shadowgxdriverandroid.frames);
		host.sleep(200);
		System.out.println("frames while paused: " + shadowgxdriverandroid.frames);
		controller.resume();
		host.sleep(200);
		// Stopping asks the engine to exit, so the final line is expected to show both flags true.
		controller.pause().stop();
		System.out.println("frames in all: " + shadowgxdriverandroid.frames);
		System.out.println("exit asked: " + shadowgxdriverandroid.exitasked + ", engine main returned: " + shadowgxdriverandroid.returned);
	}
}
