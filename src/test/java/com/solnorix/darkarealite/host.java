package com.solnorix.darkarealite;

import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import solnorix.gxdriverandroid;
import stubs.shadowgxdriverandroid;

/**
 * The host's part that Robolectric leaves out: the view's surface, its size and the window focus.
 */
class host {

	/** Creates and resumes the activity, gives its view a surface of w x h and focus, and waits for the engine. */
	static ActivityController<main> launch(int w, int h) {
		// The EGL counters carry over from earlier tests. Comparing against this count waits for a
		// frame drawn after this launch.
		int swaps = egl("swaps");
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		surface(controller.get(), w, h);
		controller.windowFocusChanged(true);
		await(() -> shadowgxdriverandroid.started && egl("swaps") > swaps);
		return controller;
	}

	static SurfaceView view(main activity) {
		// The SurfaceView is the first child of the content view.
		return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Surface created, then changed to w x h, as the window manager tells a SurfaceView. */
	static void surface(main activity, int w, int h) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view(activity))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// Created goes first, then changed with the size, the order the window manager uses.
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, w, h);
	}

	/** A touch event with the given action, pointer ids and positions (x, y for each id). */
	static MotionEvent touch(int action, int[] ids, float... xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Calls one of the driver's private static methods, as the engine does through JNI. */
	@SuppressWarnings("unchecked")
	static <T> T engine(String name, Object... args) {
		// The first method of that name is called, so overloads are not told apart. A null target
		// works because the methods are static.
		for (Method method : gxdriverandroid.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				try {
					return (T) method.invoke(null, args);
				}
				catch (InvocationTargetException e) {
					// Rethrows the driver's own exception rather than the reflection wrapper.
					throw new AssertionError(e.getCause());
				}
				catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** A counter of the EGL stand-in, which lives outside Robolectric's sandbox. */
	static int egl(String counter) {
		try {
			// Read by name on the object EGL hands out, so the counters seen are the ones the
			// driver's calls moved.
			return EGLContext.getEGL().getClass().getField(counter).getInt(null);
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void await(BooleanSupplier condition) {
		// Polls every 5 ms and fails after 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(5);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
