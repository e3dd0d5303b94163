package app.core;

import java.io.File;

// action that renames the file and updates the linked sessions
public final class RenameTask$3 extends Action2 {
	private RenameTask task;

	public RenameTask$3(RenameTask task) {
		this.task = task;
	}

	public boolean isEnabled() {
		// enabled if the new name is valid
		boolean enable = !task.newFilename.isEmpty();
		enable = enable && !task.newFilename.equals(task.oldFilename);
		if(enable && task.linked) {
			// Disabled when any session file already has a linked video under the new name.
			for(TrackSession sessionEntry: task.sessionFiles) {
				ProgramItem videoName = sessionEntry.session.videosByName.get(task.newFilename);
				if((videoName != null) && videoName.isLinked) {
					enable = false;
					break;
				}
			}
		}
		if(enable && (task.oldPath != null) && task.renameFile) {
			// don't allow to change the extension
			String oldExtension = null;
			int oldDot;
			// The dot must be past index 0, so ".log" counts as having no extension. Extensions
			// compare uppercased: "a.MP4" to "b.mp4" is allowed, but "a.mp4" to "b" is not.
			if((task.oldFilename != null) && ((oldDot = task.oldFilename.lastIndexOf('.')) > 0)) {
				oldExtension = task.oldFilename.substring(oldDot + 1).toUpperCase();
			}
			String newExtension = null;
			int newDot;
			if((task.newFilename != null) && ((newDot = task.newFilename.lastIndexOf('.')) > 0)) {
				newExtension = task.newFilename.substring(newDot + 1).toUpperCase();
			}
			if((oldExtension != null) && (newExtension != null)) {
				enable = oldExtension.equals(newExtension);
			} else {
				enable = (oldExtension == null) && (newExtension == null);
			}
		}
		if(enable && (task.oldPath != null) && task.renameFile) {
			// don't allow to rename to the name of a file that already exists
			File oldFile = new File(task.oldPath);
			// The target stays in the old file's directory.
			File newFile = new File(oldFile.getParent(), task.newFilename);
			enable = !newFile.exists();
		}
		if(enable && task.linked) {
			// Filename validity is checked only for linked files.
			enable = FileUtils2.isValidFilename(task.newFilename);
		}
		return enable;
	}

	@Override
	public void execute(Object value) {
		// rename the file location
		boolean success = true;
		if((task.oldPath != null) && task.renameFile) {
			File oldFile = new File(task.oldPath);
			String oldParent = oldFile.getParent();
			File newFile = new File(oldParent, task.newFilename);
			// renameTo returns false on failure, and the link files are then left unchanged.
			success = oldFile.renameTo(newFile);
		}
		// update the link files
		if(success && task.linked) {
			task.sessionEntry.session.renameVideo(task.fileEntry, task.fileEntry.cameraFolder, task.newFilename);
			task.sessionEntry.session.save();
		}
		// complete the request
		KeyValueStore resultStore = task.owner.createEmptyBundleHolder();
		resultStore.putBoolean("success", true);
		task.resultCallback.save(resultStore);
		task.resultCallback.close();
	}
}
