package app.core;

import java.util.ArrayList;
import java.util.List;

final class VideoSessionPresenter$4 implements Task.ResultCallback {
    private VideoSessionPresenter presenter;
    private ApiSession source;

    VideoSessionPresenter$4(VideoSessionPresenter presenter, ApiSession source) {
        this.presenter = presenter;
        this.source = source;
    }

    /**
     * A null frame changes nothing. Otherwise, unresolved records from the frame's camera are
     * renamed when a cached file matches their timestamps. Then this source's files are linked and
     * the list is rebuilt.
     */
    @Override
    public final void onResult(Object client, Exception error) {
        FrameData frame = (FrameData) client;
        if (frame != null) {
            List<TrackSession> candles = presenter.session.getTracks(true, true, false, true);
            for (TrackSession candle : candles) {
                for (ProgramItem item : candle.session.videos) {
                    // Only records still needing resolution, with no filename or a placeholder
                    // "unresolved_" name, are renamed.
                    boolean needsRenaming = (item.needsResolving && (item.filename == null || item.filename.startsWith("unresolved_")));
                    if (!needsRenaming) {
                        continue;
                    }

                    if (!frame.cameraUid.equals(item.cameraUid)) {
                        continue;
                    }

                    CachedFile cachedFile = ByteUtils.CameraFiles.resolve(null, frame, item.cameraStartTimestamp, item.systemStartTimestamp);
                    if (cachedFile != null) {
                        candle.session.renameVideo(item, cachedFile.digest, cachedFile.name);
                    }
                }

                candle.session.save();
            }

            presenter.onDisconnectedFiles(source, new ArrayList<>(frame.files));

            presenter.refreshItems();
        }
    }
}
