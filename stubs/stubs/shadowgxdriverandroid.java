// Stand-in for the native game engine (the C library that gxdriverandroid loads), which is not
// part of this project: Robolectric shadow that gives the driver's three natives their bodies.
// main runs the engine's loop through the driver's updateframe and swapframe until exit is
// asked; everything the engine receives is kept for a test or a run to read back.
package stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import solnorix.gxdriverandroid;

@Implements(gxdriverandroid.class)
public class shadowgxdriverandroid {

	public static volatile int width, height, frames;
	public static volatile String rootpath;
	public static volatile long initsize = -1;//size of init.gec in rootpath, -1 when missing
	public static volatile boolean started, exitasked, returned;
	public static final List<int[]> touches = Collections.synchronizedList(new ArrayList<int[]>());//id, state, x, y

	@Implementation
	protected static void main(int w, int h, String path) {
		width = w;
		height = h;
		rootpath = path;
		File init = new File(path, "init.gec");
		initsize = init.isFile() ? init.length() : -1;
		started = true;
		while (!exitasked) {
			ReflectionHelpers.callStaticMethod(gxdriverandroid.class, "updateframe");
			ReflectionHelpers.callStaticMethod(gxdriverandroid.class, "swapframe");
			frames++;
		}
		returned = true;
	}

	@Implementation
	protected static void settouchstate(int id, int state, int x, int y) {
		touches.add(new int[] {id, state, x, y});
	}

	@Implementation
	protected static void exit() {
		exitasked = true;
	}

	/** A new engine for the next test: Robolectric keeps a shadow's static state between tests. */
	public static void reset() {
		width = height = frames = 0;
		rootpath = null;
		initsize = -1;
		started = exitasked = returned = false;
		touches.clear();
	}
}
