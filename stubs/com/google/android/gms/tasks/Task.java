// Stand-in for Google Play services' Task (see GoogleSignIn): an already completed result or failure.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;
    private final Exception failure;

    public Task(TResult result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (failure != null) {
            throw exceptionType.cast(failure);
        }
        return result;
    }
}
