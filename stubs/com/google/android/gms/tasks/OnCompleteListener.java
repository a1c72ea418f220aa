// Stand-in for Play services' OnCompleteListener: told when a task has finished, whatever the outcome.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
