/*
 * Feeds a queue of clip segments, one at a time, through a MediaExtractor and decoders into a
 * ClipMuxer. startTracks opens the next segment when none is open: it sets up the output video
 * track, and the audio track when audio is on, then builds decoders and seeks to the segment
 * start. pumpSamples moves samples from the extractor into decoder input buffers and drains
 * output. advanceTo releases decoded video frames and feeds decoded audio up to a time limit,
 * records lastTimeUs, and closes the segment once it is finished. pumpSamples does nothing and
 * advanceTo reports true while no segment is open, so startTracks must open one first.
 */
package app.core;

import android.media.MediaExtractor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class MediaTranscoder {
    private final List<ClipSegment> tracks;
    private final boolean hasAudio;
    private final int videoBitrate;
    private final ClipMuxer.SizeListener encoderConfig;
    private final boolean flipped;
    /**
     * Base time in seconds; it is handed to each segment source and added by toPresentationTime,
     * where NaN turns every result into NaN.
     */
    private double startTimeSec;
    /**
     * The segment being decoded; it is null between segments and after a segment finishes in
     * advanceTo.
     */
    MediaTrackSource currentStream;
    /**
     * Surface that video decoders render into; while it is null, startTracks builds no video
     * decoder and advanceTo sets no frame flags.
     */
    SurfaceInput muxer;
    /**
     * Set by advanceTo only on calls that return true: to the held video frame's time when that
     * frame is due, and otherwise to the limit.
     */
    long lastTimeUs;
    /**
     * Once set, startTracks opens no more segments and isFinished ignores any segments still
     * queued.
     */
    boolean endOfInput;

    public MediaTranscoder(ArrayList<ClipSegment> tracks, double startTimeSec, boolean hasAudio, boolean flipped, int videoBitrate, ClipMuxer.SizeListener encoderConfig) {
        this.tracks = tracks;
        this.hasAudio = hasAudio;
        this.videoBitrate = videoBitrate;
        this.encoderConfig = encoderConfig;
        this.startTimeSec = startTimeSec;
        this.flipped = flipped;
        this.lastTimeUs = 0L;
    }

    public final ExportBase.ExportStatus startTracks(ClipMuxer muxer, Logger log) throws IOException {
        // Only one segment is open at a time; with one already open, none left, or endOfInput set,
        // this returns Ok and changes nothing.
        if (this.currentStream == null && this.tracks.size() > 0 && !this.endOfInput) {
            // The segment is removed before it is checked, so a segment without video is dropped
            // and the next call moves on to the one after it.
            ClipSegment currentInput = this.tracks.remove(0);
            this.currentStream = new MediaTrackSource(currentInput, this.startTimeSec, this.hasAudio);
            // A missing video format is only logged; the source is closed and Ok is still
            // returned, so the export carries on with the next segment.
            if (this.currentStream.videoFormat == null) {
                if (log.log != null) {
                    log.log.append("No video input stream");
                }

                this.currentStream.close();
                this.currentStream = null;
            } else if (!muxer.initVideoTrack(this.currentStream.videoFormat, this.videoBitrate, this.encoderConfig, log)) {
                if (log.log != null) {
                    log.log.append("Cannot create video output stream");
                }

                return ExportBase.ExportStatus.ErrorCodec;
            } else {
                if (this.hasAudio) {
                    // A segment without audio is only logged and gets no audio decoder; an audio
                    // format that cannot be used for output fails the export.
                    if (this.currentStream.audioFormat == null) {
                        if (log.log != null) {
                            log.log.append("No audio input stream");
                        }
                    } else if (!muxer.initAudioTrack(this.currentStream.audioFormat, log)) {
                        if (log.log != null) {
                            log.log.append("Cannot create audio output stream");
                        }

                        return ExportBase.ExportStatus.ErrorCodec;
                    }
                }

                MediaTrackSource input = this.currentStream;
                SurfaceInput surface = this.muxer;
                boolean ok = true;
                // The video decoder is registered under its track index, which pumpSamples uses to
                // route samples, and it is also kept as secondaryTrack, the frame source for
                // advanceTo.
                if (input.videoFormat != null && surface != null) {
                    MediaDecoderWrapper decoder = new MediaDecoderWrapper(input.videoTrackIndex, surface, input.source, input.rate);
                    if (!decoder.configure(input.videoFormat, log)) {
                        ok = false;
                    } else {
                        input.tracks.put(input.videoTrackIndex, decoder);
                        input.secondaryTrack = decoder;
                    }
                }

                // The audio decoder is created only for single-pass sources. It gets no surface,
                // and its raw output buffers are read by advanceTo through primaryTrack.
                if (ok && input.singlePass && input.audioFormat != null) {
                    MediaDecoderWrapper decoder = new MediaDecoderWrapper(input.audioTrackIndex, null, input.source, input.rate);
                    if (!decoder.configure(input.audioFormat, log)) {
                        ok = false;
                    } else {
                        input.tracks.put(input.audioTrackIndex, decoder);
                        input.primaryTrack = decoder;
                    }
                }

                if (!ok) {
                    return ExportBase.ExportStatus.ErrorCodec;
                }

                MediaTrackSource stream = this.currentStream;
                double time = currentInput.startSeconds;
                // The start is converted from seconds to microseconds, e.g. 2.5 s gives 2500000;
                // mode 0 is MediaExtractor.SEEK_TO_PREVIOUS_SYNC, so decoding starts at the
                // nearest sync sample at or before that time.
                stream.extractor.seekTo(Math.round(time * 1000000), 0);
            }
        }

        return ExportBase.ExportStatus.Ok;
    }

    public final void pumpSamples() {
        if (this.currentStream != null) {
            MediaTrackSource track = this.currentStream;

            boolean advance = true;
            // The loop ends when a decoder has no free input buffer, when queueing end-of-stream
            // returns false, or when every decoder has taken all of its input.
            while (advance && !track.endReached) {
                int trackIndex = track.extractor.getSampleTrackIndex();
                // A negative index means the extractor has no sample ready, so processAll decides
                // whether the loop continues.
                if (trackIndex >= 0) {
                    MediaDecoderWrapper decoder = track.tracks.get(trackIndex, null);
                    if (decoder != null) {
                        if (decoder.inputEosPending) {
                            advance = decoder.queueInputEndOfStream();
                        } else if (!decoder.inputDone) {
                            MediaExtractor extractor = track.extractor;
                            // Waits up to 1000 microseconds for an input buffer; if none is free,
                            // the extractor is not advanced, so the same sample is retried on the
                            // next call.
                            int bufferIndex = decoder.codec.dequeueInputBuffer(1000L);
                            if (bufferIndex < 0) {
                                advance = false;
                            } else {
                                ByteBuffer buffer = decoder.inputBuffers[bufferIndex];
                                buffer.clear();
                                long sampleTime = extractor.getSampleTime();
                                int sampleSize = extractor.readSampleData(buffer, 0);
                                // A negative size from readSampleData is not queued, but its time
                                // is still checked against endUs below.
                                if (sampleSize >= 0) {
                                    decoder.codec.queueInputBuffer(bufferIndex, 0, sampleSize, sampleTime, 0);
                                }
                                // After a sample at or past endUs, the next sample routed to this
                                // decoder queues end-of-stream instead of data.
                                if (sampleTime >= decoder.endUs) {
                                    decoder.inputEosPending = true;
                                }
                                advance = true;
                            }
                        }
                    }

                    if (advance) {
                        track.extractor.advance();
                    }
                } else {
                    advance = track.processAll();
                }

                // the source is finished once every decoder has consumed all its input
                int index = 0;
                // With no decoders registered, allDone stays true, so the source is marked as
                // ended straight away.
                boolean allDone = true;
                while (true) {
                    // size() and valueAt() compact the array first, so the indexes stay valid.
                    if (index >= track.tracks.size()) {
                        track.endReached = allDone;
                        break;
                    }

                    if (!track.tracks.valueAt(index).inputDone) {
                        allDone = false;
                    }

                    ++index;
                }
            }

            // An outputIndex of -1 means no output buffer is held; a decoder still holding one is
            // not drained again until advanceTo releases that buffer.
            if (track.secondaryTrack != null && track.secondaryTrack.outputIndex == -1) {
                track.secondaryTrack.drainOutputBuffer();
            }

            if (track.primaryTrack != null && track.primaryTrack.outputIndex == -1) {
                track.primaryTrack.drainOutputBuffer();
            }
        }
    }

    /**
     * Returns false when a video frame due before limitUs was just consumed, meaning more output
     * is needed to reach the limit. Returns true when the held frame lands exactly on the limit,
     * lies beyond it, or there is no active video. Audio is fed regardless of that result.
     */
    public final boolean advanceTo(ClipMuxer muxer, long limitUs) {
        boolean result;
        if (this.currentStream != null) {
            MediaDecoderWrapper decoderWrapper = this.currentStream.secondaryTrack;
            if (decoderWrapper != null && !decoderWrapper.outputDone && limitUs >= decoderWrapper.startUs) {
                // The frame time is the pre-roll plus the decoder's last presentation time, e.g.
                // -40000 + 1000000 gives 960000 microseconds.
                long time = decoderWrapper.preRollUs + decoderWrapper.lastPresentationTimeUs;
                if (time <= limitUs) {
                    if (decoderWrapper.outputIndex != -1) {
                        // Only a non-empty frame at a non-negative time is rendered; pre-roll
                        // frames with a negative time are released without being drawn.
                        decoderWrapper.releaseOutputBuffer(decoderWrapper.bufferInfo.size != 0 && time >= 0L);
                        if (this.muxer != null) {
                            this.muxer.hasFrameReady = true;
                            SurfaceInput surface = this.muxer;
                            surface.textureWidth = this.currentStream.videoWidth;
                            surface.textureHeight = this.currentStream.videoHeight;
                            MediaTrackSource stream = this.currentStream;
                            // A 180-degree or mirrored source sets stopped, and ready is true when
                            // flipped differs from that, e.g. a flipped export of a 180-degree
                            // source leaves ready false.
                            boolean rotate = stream.source.rotation == 180 || stream.source.mirrored;
                            surface.stopped = rotate;
                            surface.ready = this.flipped != rotate;
                        }
                    }

                    result = time == limitUs;
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        } else {
            result = true;
        }

        if (this.hasAudio) {
            MediaEncoderWrapper encoder = muxer.audioEncoder;
            MediaTrackSource source1 = this.currentStream;
            if (source1 != null) {
                MediaDecoderWrapper decoderWrapper = source1.primaryTrack;
                // At most one held audio buffer is consumed per call, and it is always released,
                // even when it is empty or before time zero and so not fed.
                if (decoderWrapper != null && !decoderWrapper.outputDone && limitUs >= decoderWrapper.startUs && decoderWrapper.outputIndex != -1) {
                    long time = decoderWrapper.preRollUs + decoderWrapper.lastPresentationTimeUs;
                    if (decoderWrapper.bufferInfo.size != 0 && time >= 0L) {
                        ByteBuffer buffer;
                        if (decoderWrapper.outputIndex == -1) {
                            buffer = null;
                        } else {
                            buffer = decoderWrapper.outputBuffers[decoderWrapper.outputIndex];
                            // Position and limit narrow the buffer to the bytes the decoder
                            // produced, e.g. offset 0 and size 4096 give the range 0 to 4096.
                            buffer.position(decoderWrapper.bufferInfo.offset);
                            buffer.limit(decoderWrapper.bufferInfo.offset + decoderWrapper.bufferInfo.size);
                        }

                        encoder.feedAudio(buffer, time);
                    }

                    decoderWrapper.releaseOutputBuffer(false);
                }
            }

            // The encoder is also called with a null buffer at limitUs, whether or not decoded
            // audio was fed above.
            if (encoder != null) {
                encoder.feedAudio(null, limitUs);
            }
        }

        // While the video decoder is still producing output and the limit has reached its start,
        // lastTimeUs is taken from that decoder's latest frame rather than from the limit.
        if (result) {
            MediaTrackSource source2 = this.currentStream;
            if (source2 != null && source2.secondaryTrack != null && !source2.secondaryTrack.outputDone) {
                long startUs = source2.secondaryTrack == null ? Long.MAX_VALUE : source2.secondaryTrack.startUs;
                if (limitUs >= startUs) {
                    if (source2.secondaryTrack == null) {
                        this.lastTimeUs = Long.MAX_VALUE;
                    } else {
                        MediaDecoderWrapper decoderWrapper = source2.secondaryTrack;
                        this.lastTimeUs = decoderWrapper.preRollUs + decoderWrapper.lastPresentationTimeUs;
                    }
                } else {
                    this.lastTimeUs = limitUs;
                }
            } else {
                this.lastTimeUs = limitUs;
            }
        }

        if (this.currentStream != null) {
            MediaTrackSource source3 = this.currentStream;
            // Clearing hasFrameReady before closing stops the surface from reporting a frame from
            // a segment that no longer exists.
            if (source3.isFinished()) {
                if (this.muxer != null) {
                    this.muxer.hasFrameReady = false;
                }
                this.currentStream.close();
                this.currentStream = null;
            }
        }

        return result;
    }

    public final void close() {
        if (this.currentStream != null) {
            this.currentStream.close();
        }

        if (this.muxer != null) {
            SurfaceInput inputSurface = this.muxer;
            // The surface is released and the reference cleared, so a second close skips it.
            inputSurface.surface.release();
            inputSurface.surface = null;
        }

    }

    /**
     * Finished once no further segment will be opened and the open one, if any, reports that it is
     * done.
     */
    public final boolean isFinished() {
        if (this.endOfInput || this.tracks.size() == 0) {
            MediaTrackSource source = this.currentStream;
            if (source == null || source.isFinished()) {
                return true;
            }
        }

        return false;
    }

    /**
     * e.g. startTimeSec 10.0 and 2500000 microseconds give 12.5; Long.MAX_VALUE gives NaN.
     */
    public final double toPresentationTime(long timestampUs) {
        return timestampUs != Long.MAX_VALUE && !Double.isNaN(this.startTimeSec) ? this.startTimeSec + timestampUs / 1000000.0D : Double.NaN;
    }
}
