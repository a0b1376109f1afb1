/*
 * Keeps one row's title, count and check views between binds.
 */
package com.brivolio.android.dmvideo;

import android.widget.CheckedTextView;
import android.widget.TextView;

class LeftHolder {
	TextView title, count;
	CheckedTextView leftCheck;
}
