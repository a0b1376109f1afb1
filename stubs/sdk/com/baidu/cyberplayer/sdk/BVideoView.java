/*
 * A stand-in for the Baidu CyberPlayer SDK (player engine): only the members this app calls.
 * It is not the real library and decodes nothing: start() reports prepared for a source it can
 * open (an existing local file, plain path or file://, or an http/https/rtsp address) and an
 * error otherwise; the position is the one last set by seekTo since setVideoPath, which starts a
 * source at 0 as a player opening it does. One member the app does not call
 * is added: getVideoPath(), the source last set, so a run can see what the view plays.
 */
package com.baidu.cyberplayer.sdk;

import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

public class BVideoView extends View {
	public interface OnPreparedListener {
		void onPrepared();
	}

	public interface OnCompletionListener {
		void onCompletion();
	}

	public interface OnErrorListener {
		boolean onError(int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(int what, int extra);
	}

	private static final int STATE_IDLE = 0;
	private static final int STATE_PLAYING = 1;
	private static final int STATE_PAUSED = 2;

	private String videoPath;
	private int state = STATE_IDLE;
	private int position;
	private int decodeMode;
	private BMediaController controller;
	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;
	private OnInfoListener infoListener;

	public BVideoView(Context context) {
		super(context);
	}

	public void setVideoPath(String path) {
		videoPath = path;
		state = STATE_IDLE;
		position = 0;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void start() {
		if (state == STATE_PAUSED) {
			state = STATE_PLAYING;
			return;
		}
		if (canOpen(videoPath)) {
			state = STATE_PLAYING;
			if (preparedListener != null) {
				preparedListener.onPrepared();
			}
		} else {
			state = STATE_IDLE;
			if (errorListener != null) {
				errorListener.onError(1, 0);
			}
		}
	}

	private static boolean canOpen(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		String scheme = Uri.parse(path).getScheme();
		if (scheme == null) {
			return new File(path).isFile();
		}
		scheme = scheme.toLowerCase();
		if (scheme.equals("http") || scheme.equals("https") || scheme.equals("rtsp")) {
			return true;
		}
		if (scheme.equals("file")) {
			String filePath = Uri.parse(path).getPath();
			return filePath != null && new File(filePath).isFile();
		}
		return false;
	}

	public void pause() {
		if (state == STATE_PLAYING) {
			state = STATE_PAUSED;
		}
	}

	public void stopPlayback() {
		state = STATE_IDLE;
		position = 0;
	}

	public void seekTo(int position) {
		this.position = position;
	}

	public int getCurrentPosition() {
		return position;
	}

	/** Nothing is decoded, so the length is unknown: 0. */
	public int getDuration() {
		return 0;
	}

	public void setDecodeMode(int mode) {
		decodeMode = mode;
	}

	public void setMediaController(BMediaController controller) {
		this.controller = controller;
	}

	/** A touch on the picture brings the attached controller back. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && controller != null) {
			controller.setVisibility(View.VISIBLE);
		}
		return true;
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		preparedListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		completionListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		errorListener = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		infoListener = l;
	}
}
