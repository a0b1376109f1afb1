/*
 * Callback that reports a download's progress as a long size value.
 */
package com.brivolio.android.dmvideo;

public interface DownloadProgressListener {
	
	public void onDownloadSize(long size);
}
