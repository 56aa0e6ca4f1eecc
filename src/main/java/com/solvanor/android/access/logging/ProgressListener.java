/*
 * Receives progress updates as a current value out of a maximum.
 */
package com.solvanor.android.access.logging;

public interface ProgressListener {

  void progressUpdate(final int progress, final int max);

}
