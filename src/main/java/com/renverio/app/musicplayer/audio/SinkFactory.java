/*
 * Creates the AudioSink for a stream's channel count and sample rate.
 */
package com.renverio.app.musicplayer.audio;

import android.content.Context;

public interface SinkFactory {

    AudioSink createSink(Context context, int channelCount, int sampleRate);
}
