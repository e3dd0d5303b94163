package app.core;

import android.content.IntentSender;

final class IntentSenderStarter implements ResultCallable {
    private final DriveConnector owner;

    @Override
    public final Object call(Task task) throws IntentSender.SendIntentException {
        Task<IntentSender> taskCopy = task;
        int requestCode=1001;
        IntentSender intentSender = (IntentSender) taskCopy.getResult();
        // No fill-in intent and no flags.
        owner.activity.startIntentSenderForResult(intentSender, requestCode, null, 0, 0, 0);
        return null;
    }

    public IntentSenderStarter(DriveConnector mac) {
        super();
        owner = mac;
    }

}
