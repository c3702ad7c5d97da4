/*
 * Records microphone audio to one fixed file, plays that file back, and reports failures to a
 * RecordErrorListener as integer codes. Every start of recording or playback first calls
 * stopAndGetPath, so at most one recorder or player is live, and the state field tracks which one.
 * Recording tries the AMR_NB container first and retries with the default container on the same
 * recorder if setup throws. Failed recorder setup and short recordings are also counted in
 * AppState.backupRecordStore when it exists.
 */
package com.baidu.input.multimedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaRecorder.AudioEncoder;
import android.media.MediaRecorder.AudioSource;
import android.media.MediaRecorder.OutputFormat;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceCache;

import java.io.File;
import java.io.IOException;

public final class VoiceRecorder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaRecorder.OnErrorListener {

	// state: 0 idle, 1 recording, 2 playing
	int state = 0;
	private boolean recording;

	long startTime = 0;
	int duration = 0;

	private MediaRecorder recorder;
	private MediaPlayer player = null;

	private String filePath;

	RecordErrorListener errorListener = null;

	public VoiceRecorder(Context context) {

	    super();
	    filePath = ResourceCache.dirs[39] + "recorder.amr";
	}

	private void notifyError(int errorCode) {
		if (errorListener != null) {
			errorListener.onError(errorCode);
		}
	}

	private boolean prepareAmrRecorder() {
		boolean ok = true;
		recorder = new MediaRecorder();
		try {
			File rFile = new File(filePath);
			if (rFile.exists()){
				rFile.delete();
			}
			rFile.createNewFile();

			recorder.setAudioSource(AudioSource.MIC);
			recorder.setOutputFormat(OutputFormat.AMR_NB);
			// Caps a recording at 104857600 bytes (100 MiB) and 60000 ms (one minute).
			recorder.setMaxFileSize(104857600L);
			recorder.setMaxDuration(60000);
			recorder.setOutputFile(rFile.getAbsolutePath());
			recorder.setAudioEncoder(AudioEncoder.AMR_NB);

			recorder.prepare();
			recorder.setOnErrorListener(this);
		} catch (Exception e) {
			// Any setup exception falls back to the default container, and this returns false only
			// if that fails too.
			ok = prepareDefaultRecorder();
		}
		return ok;
	}

	private boolean prepareDefaultRecorder() {
		boolean ok = true;
		// The reset clears the half-configured settings left by the failed AMR attempt before they
		// are set again.
		recorder.reset();
		try {
			File rFile = new File(filePath);
			if (rFile.exists()){
				rFile.delete();
			}
			rFile.createNewFile();
			
			recorder.setAudioSource(AudioSource.MIC);
			recorder.setOutputFormat(OutputFormat.DEFAULT);
			recorder.setMaxFileSize(104857600L);
			recorder.setMaxDuration(60000);
			recorder.setOutputFile(rFile.getAbsolutePath());
			recorder.setAudioEncoder(AudioEncoder.AMR_NB);

			recorder.prepare();
			recorder.setOnErrorListener(this);
		} catch (Exception e) {
			ok = false;
		}
		return ok;
	}

	private void setState(int state) {
		if (state != this.state) {
			this.state = state;
		}
	}

	public final void setErrorListener(RecordErrorListener listener) {
		errorListener = listener;
	}

	public final boolean startRecording(int type, String name) {
		boolean ok = true;
		// Stops any current recording or playback first; type and name do not affect where the
		// audio is written.
		stopAndGetPath();
		
		if (prepareAmrRecorder()) {
			startTime = System.currentTimeMillis();
			setState(1);
			recorder.start();
			recording = true;
		} else {
			// A failed setup is counted as record 9 and reported as error code 10.
			if(AppState.backupRecordStore != null){
				AppState.backupRecordStore.addRecord(9);
			}
			notifyError(10);
			ok = false;
		}
		return ok;
	}

	public final String stopAndGetPath() {
		stopRecording();
		stopPlayback();
		return filePath;
	}

	public final void stopRecording() {
		if (recorder != null) {
			// stop() is called only after a successful start, since MediaRecorder throws
			// IllegalStateException when stopped in other states.
			if (recording) {
				recorder.stop();
				recording = false;
				
			}
			recorder.reset();
			recorder.release();
			recorder = null;
		}
		// The duration in whole seconds is taken only from the first recording since the last
		// delete(); for example, a start at 10000 ms and a stop at 12500 ms give 2.
		if (duration == 0 && state == 1) {
			duration = (int) ((System.currentTimeMillis() - startTime) / 1000);
		}
		setState(0);
	}

	public final int getElapsedTime() {
		// Returns milliseconds since recording or playback started, unlike duration, which is in
		// seconds.
		return (state == 1 || state == 2) ? (int) (System
				.currentTimeMillis() - startTime) : 0;
	}

	public final String getFilePath() {
		return filePath;
	}

	public final void startPlayback() {
		stopAndGetPath();
		player = new MediaPlayer();
		try {
			player.setDataSource(filePath);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.prepare();
			player.start();
		} catch (IllegalArgumentException e) {
			notifyError(2);
			player = null;
			return;
		} catch (IOException e) {
			notifyError(1);
			player = null;
			return;
		}
		// The start time is reset here so that getElapsedTime measures playback.
		startTime = System.currentTimeMillis();
		
		setState(2);
	}

	public final void stopPlayback() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
			setState(0);
		}
	}

	/**
	 * Checks that the recorded file exists and is at least 120 bytes long.
	 * @return whether the recording is usable
	 */
	public final boolean isValidRecording() {
		boolean valid = false;
		if (filePath != null) {
			File file = new File(filePath);
			if (file.exists() && (file.length() >= 120L)) {
				valid = true;
			}
		}
		// A missing or short file is counted as record 8.
		if(!valid){
			if(AppState.backupRecordStore != null){
				AppState.backupRecordStore.addRecord(8);
			}
		}
		return valid;
	}

	public final void delete() {
		stopAndGetPath();
		if (filePath != null) {
			new File(filePath).delete();
		}
		// Clearing duration lets the next stopRecording measure a new length.
		duration = 0;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopAndGetPath();
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		stopAndGetPath();
		notifyError(10);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopAndGetPath();
		notifyError(11);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
}
