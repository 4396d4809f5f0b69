// Host stand-in for the device's equalizer, for Robolectric runs only (used by the start and the tests):
// Robolectric's ShadowEqualizer has 5 bands with a level range of 0..0 and no presets; this one has -15..15 dB
// and two presets, and records the band levels written to an enabled (playing) equalizer.
// Use with @Config(shadows = DeviceEqualizer.class).
package com.renverio.app.musicplayer.host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    static final String[] NAMES = {"Rock", "Treble"};
    static final short[][] LEVELS = {{300, 0, -300, 0, 300}, {-600, -300, 0, 300, 600}};
    /** The band levels last written to an enabled equalizer, by band. */
    public static final Map<Integer, Short> playingLevels = new HashMap<>();
    private short preset = -1;
    private boolean enabled;

    private static Optional<ByteBuffer> shorts(short... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 2).order(ByteOrder.nativeOrder());
        for (short v : values) b.putShort(v);
        b.rewind();
        return Optional.of(b);
    }

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
        ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
        int arg = p.limit() >= 8 ? p.getInt(4) : 0;
        switch (p.getInt(0)) {
            case Equalizer.PARAM_LEVEL_RANGE: return shorts((short) -1500, (short) 1500);
            case Equalizer.PARAM_CENTER_FREQ: return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(new int[]{60000, 230000, 910000, 3600000, 14000000}[arg])));
            case Equalizer.PARAM_GET_NUM_OF_PRESETS: return shorts((short) NAMES.length);
            case Equalizer.PARAM_GET_PRESET_NAME: return Optional.of(ByteBuffer.wrap(Arrays.copyOf(NAMES[arg].getBytes(), 32)));
            case Equalizer.PARAM_CURRENT_PRESET: return shorts(preset);
            case Equalizer.PARAM_BAND_LEVEL: return shorts(preset < 0 ? 0 : LEVELS[preset][arg]);
        }
        return super.getDefaultParameter(param);
    }

    @Override
    @Implementation
    protected int native_setEnabled(boolean enabled) {
        this.enabled = enabled;
        return super.native_setEnabled(enabled);
    }

    @Override
    @Implementation
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
        short v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
        if (p.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
            // A device applies the preset's levels: drop levels written before.
            preset = v;
            ((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getField(this, "parameters")).clear();
            return 0;
        }
        if (p.getInt(0) == Equalizer.PARAM_BAND_LEVEL && enabled) playingLevels.put(p.getInt(4), v);
        return super.native_setParameter(psize, param, vsize, value);
    }
}
