// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task), for the Drive and
// sign-in stand-ins (requests.md asks for the served play-services-tasks AAR, which would replace
// this folder). The stand-ins' tasks are complete when they are returned (see Tasks), so
// listeners run at once on the calling thread.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);

    public abstract <TContinuationResult> Task<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation);
}
