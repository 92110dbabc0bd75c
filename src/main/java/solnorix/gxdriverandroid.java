package solnorix;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * <h1>Driver for Android devices</h1>
 *
 * Java side of the native library: graphics, sounds, touch input and downloads.
 */
public class gxdriverandroid {

	static final int gx_soundstate_stopped = 0;
	static final int gx_soundstate_playing = 1;
	static final int gx_soundstate_paused = 2;
	static final int gx_soundvoice_flagloop = (1 << 2);
	static final int gx_sound_nbvoice = 16;

	private static Activity ptr_activity;//the java activity that invokes the view
	private static gxdriverandroid ptr_gxdriverandroid;//the driver instance
	private static viewthread ptr_viewthread;//the thread that runs the native code

	private static soundinstance[] ptr_soundinstance = null;//sound instances
	private static soundinstance[] paused_soundinstance = null;
	private static String rootpath;//base path of the application
	private static InputStream ptr_inputstream = null;//input stream to download data
	private static FileOutputStream ptr_fileoutputstream;//output stream to download data
	private glsurfaceview ptr_glsurfaceview;//the view that holds the drawing surface
	static int downloadsize;//size of the data currently downloaded

	private class soundinstance {
		
		public AudioTrack ptr_audiotrack;
		public int size;
		public int suspended;
		
		soundinstance() {
			ptr_audiotrack = null;
			size = 0;
			suspended = 0;
		}
	}



	public gxdriverandroid(Activity activity, String path) {
		//load the native part of the code
		System.loadLibrary("antiryad_android");

		//initialization
		ptr_soundinstance = null;
		ptr_inputstream = null;
		ptr_activity = activity;
		ptr_gxdriverandroid = this;
		ptr_glsurfaceview = new glsurfaceview(ptr_activity.getApplication());
		ptr_activity.setContentView(ptr_glsurfaceview);
		ptr_glsurfaceview.requestFocus();
		rootpath = path;
	}



	public void onpause() {

		/*
		pause every playing voice and mark it as suspended,
		so that onresume can start it again.
		*/

		// The engine's thread plays and releases voices meanwhile, so the table is locked.
		synchronized (gxdriverandroid.class) {
			if (ptr_soundinstance != null) {
				for (int i = 0; i < gx_sound_nbvoice; i++) {
					if (ptr_soundinstance[i] != null) {
						// Only voices that are really playing get suspended; paused or stopped voices
						// get their flag cleared, so onresume does not start them.
						if (soundgetstate(i) == gx_soundstate_playing) {
							soundpause(i);
							ptr_soundinstance[i].suspended = 1;
						}
						else {
							ptr_soundinstance[i].suspended = 0;
						}
					}
				}
			}
		}

		// The sounds are paused before the view thread is told to pause.
		ptr_viewthread.onpause();
	}



	public void onresume() {

		// The view thread is woken first, then the suspended voices are restarted.
		ptr_viewthread.onresume();

		synchronized (gxdriverandroid.class) {
			if (ptr_soundinstance != null) {
				/*
				restart the voices that were suspended by onpause
				*/

				for (int i = 0; i < gx_sound_nbvoice; i++) {
					if (ptr_soundinstance[i] != null) {
						if (ptr_soundinstance[i].suspended != 0) {
							soundresume(i);
							ptr_soundinstance[i].suspended = 0;
						}
					}
				}

				System.gc();
			}
		}
	}

	
	
	public void onstop() {
		
		/*
		stop the view thread (and the native code), then free all sound resources.
		*/

		ptr_viewthread.requestexitandwait();
		soundreset();
	}



	// =============================================================================================
	// ENTRY POINT OF THE NATIVE CODE
	// =============================================================================================
	
	private void launchantiryad(int width, int height) {

		//runs the native main loop; returns when the native code quits

		main(width, height, rootpath);
	}



	// =============================================================================================
	// MAIN-LOOP POINTS (called by the native code to update and flip the screen)
	// =============================================================================================

	private static void updateframe() {
		
		ptr_viewthread.updateframe();
		
	}



	private static void swapframe() {
		
		ptr_viewthread.swapframe();
		
	}



	// =============================================================================================
	// SOUND RELATED PRIMITIVES
	// =============================================================================================

	private static void soundinit() {
		
		// creates the voice table if it does not exist yet
		
		if (ptr_soundinstance == null) {
			ptr_soundinstance = new soundinstance[gx_sound_nbvoice];
		}
	}



	private static synchronized void soundreset() {
		
		// stops and releases every voice

		if (ptr_soundinstance != null) {
			for (int i = 0; i < gx_sound_nbvoice; i++) {
				soundstop(i);
				if (ptr_soundinstance[i] != null) {
					// soundstop has already run on this voice, so the track is stopped before it
					// is released.
					ptr_soundinstance[i].ptr_audiotrack.release();
					ptr_soundinstance[i] = null;
				}
			}
			ptr_soundinstance = null;
			System.gc();
		}
	}



	private static synchronized void soundplay(int voice, short[] buffer, int size, int freq, int stereo, int gain, int pitch, int slide, int flags) {
		
		// EXECUTED TO PLAY A SOUND

		/*
		First, test if an ptr_audiotrack exists. If it does, stop it immediately
		*/

		if (ptr_soundinstance[voice] != null) {
			soundstop(voice);
		}
		else {
			ptr_soundinstance[voice] = ptr_gxdriverandroid.new soundinstance();
		}

		// the buffer must be at least the minimum size required by the device and big enough for the sample

		int cfg = stereo == 0 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

		int buffer_size = AudioTrack.getMinBufferSize(freq, cfg, AudioFormat.ENCODING_PCM_16BIT);
		// The track must hold the whole sample because MODE_STATIC plays only from its own buffer,
		// so the larger of the device minimum and the sample size wins.
		if (size > buffer_size) {
			buffer_size = size;
		}

		// The track is only rebuilt when it must grow; a smaller sample reuses the existing track,
		// even though that track keeps the rate and channel layout it was created with.
		if (buffer_size > ptr_soundinstance[voice].size) {
			// an AudioTrack cannot be resized: free the old one and create a new one
			if (ptr_soundinstance[voice].ptr_audiotrack != null) {
				ptr_soundinstance[voice].ptr_audiotrack.release();
			}
			ptr_soundinstance[voice].ptr_audiotrack = new AudioTrack(AudioManager.STREAM_MUSIC, freq, cfg, AudioFormat.ENCODING_PCM_16BIT, buffer_size, AudioTrack.MODE_STATIC);
			ptr_soundinstance[voice].size = buffer_size;
		}

		// write takes a count of shorts, not bytes, so the byte size is halved. Example: 8000
		// bytes is 4000 shorts.
		ptr_soundinstance[voice].ptr_audiotrack.write(buffer, 0, size >> 1);

		if ((flags & gx_soundvoice_flagloop) != 0) {
			// Loop end is given in frames: size is in bytes, so 16-bit samples divide by 2 and
			// stereo divides by 2 again. Example: 8000 bytes of stereo gives 8000 >> 2 = 2000
			// frames. A loop count of -1 repeats forever, 0 plays once.
			ptr_soundinstance[voice].ptr_audiotrack.setLoopPoints(0, size >> (1 + stereo), -1);
		}
		else {
			ptr_soundinstance[voice].ptr_audiotrack.setLoopPoints(0, size >> (1 + stereo), 0);
		}

		// pitch is a fixed-point factor where 256 means the original rate. Example: freq 22050
		// with pitch 512 gives 44100. The product is taken before the division, so precision is
		// kept.
		ptr_soundinstance[voice].ptr_audiotrack.setPlaybackRate(freq * pitch / 256);

		int gain_right;
		int gain_left;

		if (slide == 0) {
			gain_left = gain;
			gain_right = gain;
		}
		else {
			// slide runs from -255 to 255; a negative slide fades the left side and a positive one
			// the right. Example: slide -128 with gain 255 gives left (127 * 255) / 255 = 127,
			// right 255.
			if (slide < 0) {
				gain_left = (slide + 255) * gain / 255;
				gain_right = gain;
			}
			else {
				gain_right = (255 - slide) * gain / 255;
				gain_left = gain;
			}
		}

		// The right gain goes in the first (left) argument and the left gain in the second, so the
		// channels are swapped relative to the variable names. Gains are scaled from 0..255 to
		// 0.0..1.0.
		ptr_soundinstance[voice].ptr_audiotrack.setStereoVolume(gain_right / 255.0f, gain_left / 255.0f);

		// The head goes back to 0 so a static track replays from the start instead of from where
		// it last stopped.
		ptr_soundinstance[voice].ptr_audiotrack.setPlaybackHeadPosition(0);

		ptr_soundinstance[voice].ptr_audiotrack.play();
	}



	private static void soundstop(int voice) {
		
		// EXECUTED TO STOP A SOUND

		if (ptr_soundinstance[voice] != null) {
			// flush comes before stop, so queued data is dropped. Every caller needs the voice
			// table to exist, because the index is read without a null check on the table.
			ptr_soundinstance[voice].ptr_audiotrack.flush();
			ptr_soundinstance[voice].ptr_audiotrack.stop();
		}
	}



	private static void soundupdate(int voice, int gain, int frequency, int slide) {
		
		// update sound properties without stopping it

		if (ptr_soundinstance[voice] != null) {
			// frequency is passed as an absolute rate here, unlike soundplay which scales by pitch
			// / 256.
			ptr_soundinstance[voice].ptr_audiotrack.setPlaybackRate(frequency);

			int gain_right;
			int gain_left;

			if (slide == 0) {
				gain_left = gain;
				gain_right = gain;
			}
			else {
				if (slide < 0) {
					gain_left = (slide + 255) * gain / 255;
					gain_right = gain;
				}
				else {
					gain_right = (255 - slide) * gain / 255;
					gain_left = gain;
				}
			}

			ptr_soundinstance[voice].ptr_audiotrack.setStereoVolume(gain_right / 255.0f, gain_left / 255.0f);
		}
	}



	private static void soundpause(int i) {
		
		if (ptr_soundinstance[i] != null) {
			ptr_soundinstance[i].ptr_audiotrack.pause();
		}
	}



	private static void soundresume(int i) {
		
		if (ptr_soundinstance[i] != null) {
			ptr_soundinstance[i].ptr_audiotrack.play();
		}
	}



	private static int soundgetstate(int i) {
		
		int res;
		
		if(ptr_soundinstance[i] == null) {
			res = gx_soundstate_stopped;
		}
		else {
			switch(ptr_soundinstance[i].ptr_audiotrack.getPlayState()) {
				case AudioTrack.PLAYSTATE_STOPPED:
					res = gx_soundstate_stopped;
					break;
				case AudioTrack.PLAYSTATE_PAUSED:
					res = gx_soundstate_paused;
					break;
				case AudioTrack.PLAYSTATE_PLAYING:
					res = gx_soundstate_playing;
					break;
				default:
					res = gx_soundstate_stopped;
			}
		}
		return res;
	}



	private static int soundgetpos(int i) {
		
		/*
		play position in bytes; 0 if the voice is not used
		*/

		return ptr_soundinstance[i] == null ? 0 : ptr_soundinstance[i].ptr_audiotrack.getChannelConfiguration() == AudioFormat.CHANNEL_OUT_MONO ? ptr_soundinstance[i].ptr_audiotrack.getPlaybackHeadPosition() << 1 : ptr_soundinstance[i].ptr_audiotrack.getPlaybackHeadPosition() << 2;
	}



	// =============================================================================================
	// DOWNLOAD RELATED PRIMITIVES
	// =============================================================================================

	private static int downloadopen(String url, String path) {
		
		int result;
		
		//if already opened, then return 0
		if (ptr_inputstream != null) {
			result = 0;
		}
		else {
			//resets downloadsize
			downloadsize = 0;
			//opens the url and deletes any existing file at the destination path
			try {
				ptr_inputstream = new URL(url).openStream();
				// A network stream may have no bytes available yet right after opening, so the
				// open does not depend on available().
				File destination;
				// A path that starts with '/' is absolute; any other path is taken relative to
				// rootpath.
				if (path.charAt(0) == '/') {
					destination = new File(path);
				}
				else {
					destination = new File(rootpath + "/" + path);
				}
				destination.delete();
				ptr_fileoutputstream = new FileOutputStream(destination);
				result = 1;
			}
			catch (Exception e) {
				// the url stream may be open already, as when the file cannot be created
				downloadclose();
				ptr_inputstream = null;
				ptr_fileoutputstream = null;
				result = 0;
			}
		}
		return result;
	}



	private static int downloadprocess() {
		
		if (ptr_inputstream == null) {
			// -2 means there is no open download or an I/O error happened, -1 means the end of the
			// stream, and any other value is the running total of bytes.
			return -2;
		}
		else {
			try {
				// create byte buffer of 256kb
				byte[] buffer = new byte[256 * 1024];
				int bytes_read = ptr_inputstream.read(buffer);
				// end of stream reached
				if (bytes_read == -1) {
					return -1;
				}
				else {
					if (bytes_read != 0) {
						downloadsize += bytes_read;
						// write(byte[]) writes the whole array, so a partial read is copied into
						// an array of the exact length. This keeps stale bytes from the end of the
						// buffer out of the file.
						if (bytes_read == buffer.length) {
							ptr_fileoutputstream.write(buffer);
						}
						else {
							byte[] resize_buffer = new byte[bytes_read];
							System.arraycopy(buffer, 0, resize_buffer, 0, bytes_read);
							ptr_fileoutputstream.write(resize_buffer);
						}
					}
				}
			}
			catch (Exception e) {
				return -2;
			}
			return downloadsize;
		}
	}



	private static void downloadclose() {
		
		// The streams are closed and cleared only when a download is open, so calling this twice
		// is harmless. The input goes first, as a failed open leaves no output stream.
		if (ptr_inputstream != null) {
			try {
				ptr_inputstream.close();
				ptr_fileoutputstream.close();
			}
			catch (Exception e) {
			}
			ptr_fileoutputstream = null;
			ptr_inputstream = null;
			System.gc();
		}
	}



	// =============================================================================================
	// state of one touch pointer
	// =============================================================================================

	private class touch {

		public int state;/*state*/
		public float posx;/*x*/
		public float posy;/*y*/

	}//touch



	// =============================================================================================
	// opengl es thread
	// =============================================================================================

	private class viewthread extends Thread {

		//runs the native code and manages the egl display, context and surface
		//events can be queued and are run at the next updateframe
		
		//opengl vars
		private EGL10 ptr_egl10;
		private EGLContext ptr_eglcontext;
		private EGLSurface ptr_eglsurface;
		private EGLConfig ptr_eglconfig;
		private EGLDisplay ptr_egldisplay;
		
		//opengl vars for initialization
		private int[] attriblist = {EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE};//initialize to depth 16
		private int[] version;
		private EGLConfig[] configs;
		private int[] num_config;
		
		//opengl context
		private boolean needstart;
		private boolean changed;
		private boolean tellrenderersurfacechanged;//start at true
		private boolean tellrenderersurfacecreated;//start at true
		
		// A queue of events
		private ArrayList<Runnable> ptr_runnablearraylist = new ArrayList<Runnable>();
		
		//utilities
		private boolean done = false;
		private boolean paused = false;
		private boolean hasfocus = false;
		private boolean hassurface = false;
		private boolean contextlost = false;
		private int width = 0;
		private int height = 0;
		




		// =============================================================================================
		// constructor
		// =============================================================================================

		public viewthread() {
			
			setName("viewthread");
		}



		// =============================================================================================
		// implemented interface
		// =============================================================================================

		public void run() {
			
			//only one thread at a time may run the native code
			try {
				// The semaphore is shared by all views. If a second view thread starts, it waits
				// here until the first one's native loop has returned.
				glsurfaceview.ptr_semaphore.acquire();
			}
			catch (InterruptedException drop) {
				return;
			}
			launch();
			glsurfaceview.ptr_semaphore.release();
		}



		// =============================================================================================
		// opengl es initialization
		// =============================================================================================

		private void launch() {
			
			version = new int[2];
			configs = new EGLConfig[1];
			tellrenderersurfacecreated = true;
			tellrenderersurfacechanged = true;

			num_config = new int[1];

			//start by initializing
			ptr_egl10 = (EGL10) EGLContext.getEGL();
			ptr_egldisplay = ptr_egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			ptr_egl10.eglInitialize(ptr_egldisplay, version);

			//initialization
			ptr_egl10.eglChooseConfig(ptr_egldisplay, attriblist, configs, 1, num_config);
			ptr_eglconfig = configs[0];
			ptr_eglcontext = ptr_egl10.eglCreateContext(ptr_egldisplay, ptr_eglconfig, EGL10.EGL_NO_CONTEXT, null);
			ptr_eglsurface = null;

			//tells the creation of a new surface
			tellrenderersurfacecreated = true;
			changed = true;
			
			//ask for update
			updateframe();
			swapframe();
			
			//launch
			launchantiryad(width, height);

			//the native code has returned
			
			//clear
			if (ptr_eglsurface != null) {
				ptr_egl10.eglMakeCurrent(ptr_egldisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				ptr_egl10.eglDestroySurface(ptr_egldisplay, ptr_eglsurface);
				ptr_eglsurface = null;
			}
			if (ptr_eglcontext != null) {
				ptr_egl10.eglDestroyContext(ptr_egldisplay, ptr_eglcontext);
				ptr_eglcontext = null;
			}
			if (ptr_egldisplay != null) {
				ptr_egl10.eglTerminate(ptr_egldisplay);
				ptr_egldisplay = null;
			}
		}



		// =============================================================================================
		// MAIN-LOOP POINTS/CALLBACKS
		// =============================================================================================

		private void updateframe() {
			
			Runnable r;
			
			synchronized (this) {
			
				// needstart is reset on every frame, so the EGL setup is rebuilt only on the first
				// frame after a pause.
				needstart = false;//don't need to reinit
				
				//run the queued events
				while ((r = getevent()) != null) {
					
					r.run();
				}
				
				//while paused, release the egl surface, context and display
				
				if (paused) {
					
					if (ptr_eglsurface != null) {
						ptr_egl10.eglMakeCurrent(ptr_egldisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
						ptr_egl10.eglDestroySurface(ptr_egldisplay, ptr_eglsurface);
						ptr_eglsurface = null;
					}
					if (ptr_eglcontext != null) {
						ptr_egl10.eglDestroyContext(ptr_egldisplay, ptr_eglcontext);
						ptr_eglcontext = null;
					}
					if (ptr_egldisplay != null) {
						ptr_egl10.eglTerminate(ptr_egldisplay);
						ptr_egldisplay = null;
					}
					
					//flag to reinitialize contexts once there is a resume
					needstart = true;
				}
	
				// wait for the focus and the created surface
				while ((paused || ! hasfocus || !hassurface || contextlost) && !done) {
					
					try {
						wait();
					}
					catch (InterruptedException drop) {
					}
				}
	
				if (done) {
					// When exiting, the method returns before any EGL work, so the native code
					// sees the exit request without drawing.
					return;
				}
	
				// check if the size has changed
				changed = ptr_glsurfaceview.sizechanged;
	
				//reset
				ptr_glsurfaceview.sizechanged = false;
			}

			//recreate the egl context after a pause
			if (needstart) {

				ptr_egl10 = (EGL10) EGLContext.getEGL();
				ptr_egldisplay = ptr_egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				ptr_egl10.eglInitialize(ptr_egldisplay, version);

				ptr_egl10.eglChooseConfig(ptr_egldisplay, attriblist, configs, 1, num_config);
				ptr_eglconfig = configs[0];
				ptr_eglcontext = ptr_egl10.eglCreateContext(ptr_egldisplay, ptr_eglconfig, EGL10.EGL_NO_CONTEXT, null);
				ptr_eglsurface = null;

				//requires creation of a new surface
				tellrenderersurfacecreated = true;
				changed = true;
			}

			if (changed) {

				if (ptr_eglsurface != null) {
					ptr_egl10.eglMakeCurrent(ptr_egldisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					ptr_egl10.eglDestroySurface(ptr_egldisplay, ptr_eglsurface);
				}
				// The window surface is made from the holder, so it must be recreated after each
				// resize or after the context is rebuilt.
				ptr_eglsurface = ptr_egl10.eglCreateWindowSurface(ptr_egldisplay, ptr_eglconfig, ptr_glsurfaceview.ptr_surfaceholder, null);
				ptr_egl10.eglMakeCurrent(ptr_egldisplay, ptr_eglsurface, ptr_eglsurface, ptr_eglcontext);
				tellrenderersurfacechanged = true;
			}

			if (tellrenderersurfacecreated) {

				// This sets hassurface and clears contextlost, which the next wait loop relies on.
				surfacecreated();

				tellrenderersurfacecreated = false;
			}

			if (tellrenderersurfacechanged) {

				tellrenderersurfacechanged = false;
			}
		}



		private void swapframe() {

			//exchange the buffers of the surface
			
			if ((ptr_egldisplay != null) && hassurface) {
				ptr_egl10.eglSwapBuffers(ptr_egldisplay, ptr_eglsurface);
			}
		}



		// =============================================================================================
		// callbacks from the view
		// =============================================================================================

		private void surfacecreated() {
			synchronized (this) {
				
				hassurface = true;
				
				contextlost = false;
				notify();
			}
		}



		private void surfacedestroyed() {
			synchronized (this) {
			
				hassurface = false;
				
				notify();
			}
		}



		private void onpause() {
			synchronized (this) {
			
				paused = true;
			}
		}



		private void onresume() {
			synchronized (this) {
			
				paused = false;
				notify();
			}
		}


		private void onwindowfocuschanged(boolean hasFocus) {
			synchronized (this) {
			
				hasfocus = hasFocus;
	
				if (hasfocus) {
					notify();
				}
			}
		}



		private void onwindowresize(int w, int h) {
			synchronized (this) {
			
				width = w;
				height = h;
				ptr_glsurfaceview.sizechanged = true;
			}
		}



		// =============================================================================================
		// utilities
		// =============================================================================================

		private void requestexitandwait() {
			
			synchronized (this) {
				if (done) {
					return;
				}
				done = true;
				
				// asks the native code to quit
				
				gxdriverandroid.exit();
				notify();
			}
			try {
				// The wait is capped at one second, so onstop can go on even if the native loop
				// has not returned yet.
				join(1000);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}



		private void queueevent(Runnable r) {
			
			// push evt to the queue
			
			synchronized (this) {
				ptr_runnablearraylist.add(r);
			}
		}



		private Runnable getevent() {
			
			// get evt from the queue
			
			Runnable evt;
			
			synchronized (this) {
				if (ptr_runnablearraylist.size() > 0) {
					// Events come out in the order they were queued.
					evt = ptr_runnablearraylist.remove(0);
				}
				else {
					evt = null;
				}
				return evt;
			}
		}
	}


	// =============================================================================================
	// the view
	// =============================================================================================

	private class glsurfaceview extends SurfaceView implements SurfaceHolder.Callback {

		private SurfaceHolder ptr_surfaceholder;//handle surface holder here
		private static final Semaphore ptr_semaphore = new Semaphore(1);//lets only one view thread run the native code
		private boolean sizechanged = true;
		/**
		 * Only pointer ids 0 to 3 are tracked; other ids are ignored.
		 */
		private touch[] ptr_touch = new touch[4];


		// =============================================================================================
		// constructors
		// =============================================================================================

		private glsurfaceview(Context context) {
			
			super(context);
			
			for (int i = 0; i < 4; i++) {
				//initial state of the multitouch
				ptr_touch[i] = new touch();
				ptr_touch[i].state = 0;
				ptr_touch[i].posx = 0;
				ptr_touch[i].posy = 0;
			}
			ptr_glsurfaceview = this;
			ptr_surfaceholder = getHolder();
			ptr_surfaceholder.addCallback(this);
			ptr_surfaceholder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			
			//start the view thread
			ptr_viewthread = new viewthread();
			ptr_viewthread.start();
		}



		private glsurfaceview(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			for (int i = 0; i < 4; i++) {
				//initial state of the multitouch
				ptr_touch[i] = new touch();
				ptr_touch[i].state = 0;
				ptr_touch[i].posx = 0;
				ptr_touch[i].posy = 0;
			}
			ptr_glsurfaceview = this;
			ptr_surfaceholder = getHolder();
			ptr_surfaceholder.addCallback(this);
			ptr_surfaceholder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			
			//start the view thread
			ptr_viewthread = new viewthread();
			ptr_viewthread.start();
		}



		// =============================================================================================
		// callbacks
		// =============================================================================================

		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			
			/*
				update the state and coordinates of the first 4 pointers,
				then send all of them to the native code
			*/
			
			int n = evt.getPointerCount();
			
			switch (evt.getAction() & MotionEvent.ACTION_MASK) {
			
			// The action is masked, so the pointer index in the upper bits does not change which
			// case is chosen.
			case MotionEvent.ACTION_DOWN://FIRST FINGER TO TOUCH DOWN
			case MotionEvent.ACTION_POINTER_DOWN://MULTIPLE FINGER TO TOUCH DOWN
			case MotionEvent.ACTION_MOVE:
				
				// Every pointer in the event is set down, not only the one that changed.
				for (int i = 0; i < n; i++) {
					int id = evt.getPointerId(i);
					if ((id >= 0) && (id < 4)) {
						ptr_touch[id].state = 1;
					}
				}
				break;
				
			case MotionEvent.ACTION_UP://FIRST FINGER TO TOUCH RELEASED
			case MotionEvent.ACTION_POINTER_UP://MULTIPLE FINGER TO TOUCH RELEASED 
			case MotionEvent.ACTION_CANCEL:
				
				// On any up event, every pointer in the event is set up, including fingers that
				// are still touching. They are set down again on the next move.
				for (int i = 0; i < n; i++) {
					int id = evt.getPointerId(i);
					if ((id >= 0) && (id < 4)) {
						ptr_touch[id].state = 0;
					}
				}
				break;
				
			default:
			}
			
			//second step: update the coordinates
			for (int i = 0; i < n; i++) {
				int id = evt.getPointerId(i);
				if ((id >= 0) && (id < 4)) {
					ptr_touch[id].posx = evt.getX(i);
					ptr_touch[id].posy = evt.getY(i);
				}
			}
			
			//now, send to the native code
			for (int i = 0; i < 4; i++) {
				// All four slots are sent on every event, including slots with no finger, which
				// keep their last state and position.
				settouchstate(i, ptr_touch[i].state, (int) ptr_touch[i].posx, (int) ptr_touch[i].posy);
			}
			
			return true;
		}



		public void surfaceCreated(SurfaceHolder holder) {
			
			ptr_viewthread.surfacecreated();
		}



		public void surfaceDestroyed(SurfaceHolder holder) {
			
			ptr_viewthread.surfacedestroyed();
		}



		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			
			ptr_viewthread.onwindowresize(w, h);
		}



		public void onPause() {
			
			ptr_viewthread.onpause();
		}



		public void onResume() {
			
			ptr_viewthread.onresume();
		}



		public void onWindowFocusChanged(boolean hasFocus) {
			
			super.onWindowFocusChanged(hasFocus);
			ptr_viewthread.onwindowfocuschanged(hasFocus);
		}



		public void queueEvent(Runnable r) {
			
			// the event is run by the view thread at the next updateframe
			
			ptr_viewthread.queueevent(r);
		}



		@Override
		protected void onDetachedFromWindow() {
			try {
				// An IllegalArgumentException thrown while the view is detached is ignored here.
				super.onDetachedFromWindow();
			}
			catch (IllegalArgumentException e) {

			}
		}
	}



	// =============================================================================================
	// entry points of the native functions
	// =============================================================================================

	/**
	 * Calls the native side. Returns when the game quits.
	 */
	public static native void main(int width, int height, String rootpath);


	/**
	 * Send an update on the state of a multi-touch pointer
	 */
	public static native void settouchstate(int id, int state, int x, int y);


	/**
	 * Asks the native side to quit.
	 */
	public static native void exit();

}
