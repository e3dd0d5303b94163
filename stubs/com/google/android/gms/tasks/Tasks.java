// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Tasks): completed tasks,
// which the Drive and sign-in stand-ins return; see Task.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Done<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Done<>(null, e);
    }

    private static final class Done<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        Done(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isComplete() {
            return true;
        }

        @Override
        public boolean isSuccessful() {
            return this.exception == null;
        }

        @Override
        public TResult getResult() {
            if (this.exception != null) {
                throw new IllegalStateException(this.exception);
            }
            return this.result;
        }

        @Override
        public Exception getException() {
            return this.exception;
        }

        @Override
        public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
            if (this.exception == null) {
                listener.onSuccess(this.result);
            }
            return this;
        }

        @Override
        public Task<TResult> addOnFailureListener(OnFailureListener listener) {
            if (this.exception != null) {
                listener.onFailure(this.exception);
            }
            return this;
        }

        @Override
        public <TContinuationResult> Task<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> continuation) {
            try {
                return forResult(continuation.then(this));
            } catch (Exception e) {
                return forException(e);
            }
        }
    }
}
