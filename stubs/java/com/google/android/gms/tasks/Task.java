/*
 * Stand-in for Play services' Task: the result of an asynchronous operation, handed to the
 * listeners added to it.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    /** Calls the listener with the result once the task has succeeded; returns this task. */
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    /** Calls the listener with the exception once the task has failed; returns this task. */
    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
