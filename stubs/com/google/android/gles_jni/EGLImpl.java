// Stand-in for the device's EGL (the framework's EGLImpl, whose natives fail off a device): one
// display that answers the EGL calls of the driver's view thread with handles it makes, keeps
// which surfaces and contexts are alive, and counts swaps. A swap waits one frame of a 60 Hz
// screen, as a display synchronised to its refresh does.
package com.google.android.gles_jni;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {

	//swaps made, window surfaces made, and the surfaces and contexts alive now
	public static volatile int swaps, windowsurfaces, surfaces, contexts;

	private final EGLDisplay display = new EGLDisplayImpl(1);
	private final EGLConfig config = new EGLConfigImpl(1);
	private final Set<EGLSurface> livesurfaces = new HashSet<EGLSurface>();
	private final Set<EGLContext> livecontexts = new HashSet<EGLContext>();
	private boolean initialized;
	private long handles = 1;
	private EGLSurface current = EGL_NO_SURFACE;

	private boolean ready(EGLDisplay d) {
		return initialized && display.equals(d);
	}

	private void count() {
		surfaces = livesurfaces.size();
		contexts = livecontexts.size();
	}

	public synchronized EGLDisplay eglGetDisplay(Object native_display) {
		return native_display == EGL_DEFAULT_DISPLAY ? display : EGL_NO_DISPLAY;
	}

	public synchronized boolean eglInitialize(EGLDisplay d, int[] major_minor) {
		if (!display.equals(d)) return false;
		initialized = true;
		// The version is fixed at 1.4 here, where a device reports its own EGL version.
		major_minor[0] = 1;
		major_minor[1] = 4;
		return true;
	}

	public synchronized boolean eglTerminate(EGLDisplay d) {
		if (!display.equals(d)) return false;
		initialized = false;
		return true;
	}

	public synchronized boolean eglChooseConfig(EGLDisplay d, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
		if (!ready(d)) return false;
		// attrib_list is ignored and the same single config comes back, where a device picks
		// configs that match the attributes.
		num_config[0] = config_size > 0 ? 1 : 0;
		if (config_size > 0) configs[0] = config;
		return true;
	}

	public synchronized EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share_context, int[] attrib_list) {
		if (!ready(d) || !config.equals(c)) return EGL_NO_CONTEXT;
		// share_context and attrib_list are ignored here.
		EGLContext context = new EGLContextImpl(++handles);
		livecontexts.add(context);
		count();
		return context;
	}

	public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object native_window, int[] attrib_list) {
		if (!ready(d) || !config.equals(c) || native_window == null) return EGL_NO_SURFACE;
		EGLSurface surface = new EGLSurfaceImpl(++handles);
		livesurfaces.add(surface);
		windowsurfaces++;
		count();
		return surface;
	}

	public synchronized boolean eglDestroySurface(EGLDisplay d, EGLSurface s) {
		boolean done = ready(d) && livesurfaces.remove(s);
		count();
		return done;
	}

	public synchronized boolean eglDestroyContext(EGLDisplay d, EGLContext c) {
		boolean done = ready(d) && livecontexts.remove(c);
		count();
		return done;
	}

	public synchronized boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) {
		boolean release = EGL_NO_SURFACE.equals(draw) && EGL_NO_CONTEXT.equals(c);
		if (!ready(d) || !release && !(livesurfaces.contains(draw) && livecontexts.contains(c))) return false;
		current = draw;
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
		synchronized (this) {
			if (!ready(d) || !livesurfaces.contains(s) || !s.equals(current)) return false;
			swaps++;
		}
		try {
			Thread.sleep(16);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	// Not called by the driver.
	public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object native_pixmap) { throw new UnsupportedOperationException(); }
	public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attrib_list) { throw new UnsupportedOperationException(); }
	public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object native_pixmap, int[] attrib_list) { throw new UnsupportedOperationException(); }
	public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) { throw new UnsupportedOperationException(); }
	public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int config_size, int[] num_config) { throw new UnsupportedOperationException(); }
	public EGLContext eglGetCurrentContext() { throw new UnsupportedOperationException(); }
	public EGLDisplay eglGetCurrentDisplay() { throw new UnsupportedOperationException(); }
	public EGLSurface eglGetCurrentSurface(int readdraw) { throw new UnsupportedOperationException(); }
	/**
	 * Throws here, where EGL on a device returns the last error code.
	 */
	public int eglGetError() { throw new UnsupportedOperationException(); }
	public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { throw new UnsupportedOperationException(); }
	public String eglQueryString(EGLDisplay d, int name) { throw new UnsupportedOperationException(); }
	public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { throw new UnsupportedOperationException(); }
	public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
	public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
	public boolean eglWaitNative(int engine, Object bindTarget) { throw new UnsupportedOperationException(); }
}
