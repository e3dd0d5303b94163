/*
 * Wraps a MediaCodec encoder whose output goes into a MediaMuxer, using either surface input or
 * 16-bit PCM input. The expected order is: configure; then, in PCM mode, feedAudio and queuePcm;
 * then signalInputEnd, with drain called repeatedly; and finally release. feedAudio builds a
 * timeline in pcmBuffer, filling gaps with silence and skipping data that arrives late, measured
 * against samplesWritten. queuePcm moves whole frames from that buffer into codec input buffers
 * and stamps them from samplesQueued. drain adds the muxer track when the output format becomes
 * known, then writes samples once the muxer has started.
 */
package app.core;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(18)
public final class MediaEncoderWrapper {
    private static final byte[] SILENCE = new byte[]{0, 0};
    ByteBuffer[] inputBuffers;
    boolean inputStalled;
    int channelCount;
    MediaCodec codec;
    Logger trackSink;
    CallbackHelper inputSurface;
    int sampleRate;
    boolean outputEnded;
    ByteBuffer pcmBuffer;
    int samplesWritten;
    boolean inputEnded;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int bufferThresholdSamples;
    int trackIndex = -1;
    private long lastPresentationTimeUs = Long.MIN_VALUE;
    private long samplesQueued;

    public final void configure(MediaFormat format, boolean useSurface) throws IOException {
        this.codec = MediaCodec.createEncoderByType(format.getString("mime"));
        // Flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE.
        this.codec.configure(format, null, null, 1);
        if (useSurface) {
            // The input surface has to be created after configure and before start.
            this.inputSurface = new CallbackHelper(this.codec.createInputSurface());
            this.inputSurface.makeCurrent();
        } else {
            this.channelCount = format.getInteger("channel-count");
            this.sampleRate = format.getInteger("sample-rate");
            this.pcmBuffer = ByteBuffer.allocate(131072);
            // number of samples in 10 ms
            this.bufferThresholdSamples = (int)(10000L * (long)this.sampleRate / 1000000L);
        }

        this.codec.start();
        this.outputBuffers = this.codec.getOutputBuffers();
        this.inputBuffers = this.codec.getInputBuffers();
    }

    private void writeSilence(int count) {
        // Silence needs two bytes per channel per sample, so 441 samples in stereo take 1764
        // bytes. If there is not enough room, none is written and samplesWritten stays the same.
        if (this.pcmBuffer.remaining() >= (count * this.channelCount << 1)) {
            for (int channel = 0; channel < this.channelCount; ++channel) {
                for (int sample = 0; sample < count; ++sample) {
                    this.pcmBuffer.put(SILENCE);
                }
            }

            this.samplesWritten += count;
        }

    }

    public final void feedAudio(ByteBuffer buffer, long timeUs) {
        // Audio is ignored in surface mode, after end of input, and while signalInputEnd is
        // stalled.
        if (!this.inputEnded && !this.inputStalled && this.inputSurface == null) {
            // This is the sample position that timeUs should fall at, minus the samples already
            // buffered. At 44100 Hz, timeUs 1000000 and samplesWritten 43000, the result is 1100,
            // which is above 441, so 1100 samples of silence are inserted first.
            int missingSamples = (int)((long)this.sampleRate * timeUs / 1000000L) - this.samplesWritten;
            if (buffer != null) {
                if (missingSamples > this.bufferThresholdSamples) {
                    this.writeSilence(missingSamples);
                } else if (missingSamples < -this.bufferThresholdSamples) {
                    // skip samples that are already behind
                    buffer.position(Math.min(buffer.limit(), -missingSamples * this.channelCount << 1));
                }
                int remaining = buffer.remaining();
                // A chunk that does not fit in the remaining space is dropped whole.
                if (remaining != 0 && this.pcmBuffer.remaining() >= remaining) {
                    this.pcmBuffer.put(buffer);
                    this.samplesWritten += remaining / (this.channelCount << 1);
                }
            } else if (missingSamples > 0) {
                this.writeSilence(missingSamples);
            }
        }

    }

    /**
     * Hands the PCM that feedAudio collected to the codec, while an input buffer is free; each
     * buffer is stamped with the time of its first sample.
     */
    public final void queuePcm() {
        if (this.inputSurface != null || this.inputEnded || this.pcmBuffer == null) {
            return;
        }
        int frameBytes = this.channelCount << 1;
        // flip switches pcmBuffer to reading, and compact at the end switches it back to writing
        // while keeping any bytes not yet sent.
        this.pcmBuffer.flip();
        while (this.pcmBuffer.remaining() >= frameBytes) {
            int inputIndex = this.codec.dequeueInputBuffer(1000L);
            if (inputIndex < 0) {
                break;
            }
            ByteBuffer input = this.inputBuffers[inputIndex];
            input.clear();
            int length = Math.min(input.remaining(), this.pcmBuffer.remaining());
            // Trims the length to whole frames. An input buffer with room for less than one frame
            // is queued empty so it goes back to the codec.
            length -= length % frameBytes;
            if (length == 0) {
                // The timestamp is samplesQueued in microseconds: 44100 samples at 44100 Hz give
                // 1000000.
                this.codec.queueInputBuffer(inputIndex, 0, 0, this.samplesQueued * 1000000L / this.sampleRate, 0);
                break;
            }
            // A duplicate lets the limit be narrowed without disturbing pcmBuffer, whose position
            // is then moved forward by hand.
            ByteBuffer chunk = this.pcmBuffer.duplicate();
            chunk.limit(this.pcmBuffer.position() + length);
            input.put(chunk);
            this.pcmBuffer.position(this.pcmBuffer.position() + length);
            this.codec.queueInputBuffer(inputIndex, 0, length, this.samplesQueued * 1000000L / this.sampleRate, 0);
            this.samplesQueued += length / frameBytes;
        }
        this.pcmBuffer.compact();
    }

    public final void signalInputEnd() {
        if (!this.inputEnded) {
            if (this.inputSurface != null) {
                this.codec.signalEndOfInputStream();
                this.inputStalled = false;
                this.inputEnded = true;
            }
            else {
                // If no input buffer is free, inputStalled is set and the caller must call again.
                // Until then feedAudio drops incoming audio.
                int inputIndex = this.codec.dequeueInputBuffer(1000L);
                if (inputIndex < 0) {
                    this.inputStalled = true;
                }
                else {
                    // Flag 4 is BUFFER_FLAG_END_OF_STREAM, sent on an empty buffer.
                    this.codec.queueInputBuffer(inputIndex, 0, 0, 0L, 4);
                    this.inputStalled = false;
                    this.inputEnded = true;
                }
            }
        }
    }

    public final void drain(MediaMuxer muxer, boolean muxerStarted) {
        boolean hasOutput = true;
        // Before the muxer starts, the loop runs only until the track is added, so no sample is
        // written early.
        while((muxerStarted || this.trackIndex < 0) && hasOutput && !this.outputEnded) {
            int outputIndex = this.codec.dequeueOutputBuffer(this.bufferInfo, 1000L);
            // Index -1 means no output is ready yet, -3 means the output buffers changed, and -2
            // means the output format changed.
            if (outputIndex == -1) {
                hasOutput = false;
            }
            else {
                if (outputIndex == -3) {
                    this.outputBuffers = this.codec.getOutputBuffers();
                }
                else if (outputIndex == -2) {
                    if (muxerStarted) {
                        // A track can only be added before the muxer starts, so a later format
                        // change is fatal.
                        throw new RuntimeException("format changed after starting muxer");
                    }

                    this.trackIndex = muxer.addTrack(this.codec.getOutputFormat());
                }
                else {
                    if (outputIndex < 0) {
                        this.outputEnded = true;
                        continue;
                    }
                    if ((this.bufferInfo.flags & 4) != 0) {
                        this.outputEnded = true;
                    }

                    // codec config data is not written as a sample
                    if ((this.bufferInfo.flags & 2) != 0) {
                        this.bufferInfo.size = 0;
                    }

                    // Samples whose timestamps are not strictly later than the last one written
                    // are released without being written, and so are empty config buffers.
                    if (this.bufferInfo.size > 0 && this.lastPresentationTimeUs < this.bufferInfo.presentationTimeUs) {
                        this.lastPresentationTimeUs = this.bufferInfo.presentationTimeUs;
                        if (!muxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }

                        ByteBuffer output = this.outputBuffers[outputIndex];
                        // Restricts the buffer to the valid range that the codec reported.
                        output.position(this.bufferInfo.offset);
                        output.limit(this.bufferInfo.offset + this.bufferInfo.size);
                        muxer.writeSampleData(this.trackIndex, output, this.bufferInfo);
                    }

                    // Every output buffer goes back to the codec, without rendering, whether or
                    // not it was written.
                    this.codec.releaseOutputBuffer(outputIndex, false);
                }
            }
        }

    }

    public final void release() {
        if (this.codec != null) {
            // The codec is stopped before it is released, and the input surface is released after
            // it.
            this.codec.stop();
            this.codec.release();
        }

        if (this.inputSurface != null) {
            this.inputSurface.release();
        }
    }
}
