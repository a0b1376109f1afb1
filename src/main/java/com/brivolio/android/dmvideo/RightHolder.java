/*
 * Caches the views of one list row so that getView can rebind them without looking them up again.
 */
package com.brivolio.android.dmvideo;

import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

class RightHolder {
	TextView cacheTitle;
	TextView cacheStat;
	TextView cacheAppTitle;
	TextView cacheRate;
	TextView cacheData;
	ProgressBar cacheProgress;
	CheckedTextView rightCheck; 
}
