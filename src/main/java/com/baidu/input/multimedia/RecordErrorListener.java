/*
 * Receives the integer error codes VoiceRecorder reports when recording or playback fails.
 */
package com.baidu.input.multimedia;

public interface RecordErrorListener {

	void onError(int tip);
}
