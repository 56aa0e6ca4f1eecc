/*
 * Receives a log post's progress range, current value and success result.
 */
package com.solvanor.android.access.logging;

public interface LogProgressBarListener {
	public void setMaxProgress(int maxValue);
	public void setCurrentProgress(int value);
    public void onLogPostComplete(boolean success);
}
