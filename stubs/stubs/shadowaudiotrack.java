// Stand-in for the device's audio output where Robolectric's AudioTrack lacks it: takes a track's
// 16-bit data (handed on to Robolectric's byte write, which readies a static track and moves its
// head), and keeps the playback rate, the left and right volume and the loop points that the
// track is set to.
package stubs;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class shadowaudiotrack extends ShadowAudioTrack {

	public int rate;
	public float leftvolume = 1.0f, rightvolume = 1.0f;
	public int loopstart, loopend, loopcount;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(data, offset, size);
		int written = native_write_byte(bytes.array(), 0, size * 2, format, blocking);
		return written < 0 ? written : written / 2;
	}

	@Implementation
	protected int native_set_playback_rate(int hz) {
		rate = hz;
		return AudioTrack.SUCCESS;
	}

	@Implementation
	protected int native_get_playback_rate() {
		return rate;
	}

	@Implementation
	protected void native_setVolume(float left, float right) {
		leftvolume = left;
		rightvolume = right;
	}

	@Implementation
	protected int native_set_loop(int start, int end, int count) {
		loopstart = start;
		loopend = end;
		loopcount = count;
		return AudioTrack.SUCCESS;
	}
}
