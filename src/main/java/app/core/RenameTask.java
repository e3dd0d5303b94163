package app.core;

import java.util.List;

public final class RenameTask extends Presenter {
	public final AppContext owner;
	final HomeNavigator resultCallback;
	final RenameListener changeListener;

	public String oldPath;
	String oldFilename;
	String newFilename;
	public boolean renameFile;
	boolean linked;

	TrackSession sessionEntry;
	ProgramItem fileEntry;
	List<TrackSession> sessionFiles;

	public RenameTask(AppContext parent, HomeNavigator callback, RenameListener listener) {
		owner = parent;
		resultCallback = callback;
		changeListener = listener;
	}

	@Override
	public boolean restore(KeyValueStore args, KeyValueStore state) {
		oldPath = args.getString("oldPath");
		oldFilename = args.getString("oldFilename");
		// A saved newFilename wins. On a first start, the new name begins as the old one.
		newFilename = (state != null) ? state.getString("newFilename") : oldFilename;
		// The flag comes from state when present, else from args. renameFile is always false when
		// there is no oldPath.
		renameFile = !((state != null) ? state : args).getBoolean("renameLinkOnly", false) && (oldPath != null);

		String sessionPath = args.getString("sessionPath");
		if(sessionPath != null) {
			RecordingSession recordingSession = owner.getAppServices().recordingSessions.findSession(sessionPath);
			if(recordingSession == null) {
				// Restoring fails when sessionPath names no known session.
				return false;
			}
			int fragmentId = args.getInt("sessionFragmentId");
			sessionEntry = recordingSession.entries.get(fragmentId, null);
			fileEntry = sessionEntry.session.videosByName.get(oldFilename);
			sessionFiles = recordingSession.getFiles(true, true, false, true);
		}

		// Linked only when the entry, the file entry and the session files were all found.
		linked = (sessionEntry != null) && (fileEntry != null) && (sessionFiles != null);
		return true;
	}

	@Override
	public KeyValueStore saveState() {
		KeyValueStore state = owner.createEmptyBundleHolder();
		state.putString("newFilename", newFilename);
		// Stored inverted to match the renameLinkOnly key read in restore.
		state.putBoolean("renameLinkOnly", !renameFile);
		return state;
	}

	@Override
	public void resume() {
		changeListener.notifyChanged();
	}

	// RenameTask.RenameListener interface

	public interface RenameListener {
		void notifyChanged();
	}
}
