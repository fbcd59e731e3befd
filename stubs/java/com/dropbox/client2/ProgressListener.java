// Stand-in for com.dropbox.client2.ProgressListener of the retired Dropbox SDK v1, which no
// registry serves. Callers only pass null for it.
package com.dropbox.client2;

public abstract class ProgressListener {
}
