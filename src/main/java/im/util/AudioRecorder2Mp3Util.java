/*
 * Uses one MediaRecorder per recording. startRecording configures and starts it and, on success,
 * starts a thread that samples the input level every 100 ms into the static audioVal.
 * stopRecordingAndConvertFile stops the recorder and ends that thread through the recording flag,
 * and close releases the recorder. If preparing or starting fails, recording stays false, so a
 * later stop does nothing.
 */
package im.util;

import android.app.Activity;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice clip from the microphone (PersonalInformation, RealName). Android has no MP3
 * encoder, so MediaRecorder writes AAC (an ADTS stream, which MediaPlayer plays) straight into
 * the file named as the mp3 path; there is nothing to convert, and no raw file is written.
 * audioVal is the current input level, about 0 to 16, for the microphone meter.
 */
public class AudioRecorder2Mp3Util {

	/**
	 * Static, so it reflects the most recently started recorder across all instances; the sampling
	 * thread resets it to 0 when it ends.
	 */
	public static double audioVal = 0;

	private final String rawPath;
	private final String mp3Path;
	private MediaRecorder recorder;
	private volatile boolean recording;

	/** The activity is not needed for MediaRecorder; callers pass null. */
	public AudioRecorder2Mp3Util(Activity activity, String rawPath, String mp3Path) {
		this.rawPath = rawPath;
		this.mp3Path = mp3Path;
	}

	public void startRecording() {
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(mp3Path);
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return;
		}
		recording = true;
		final MediaRecorder levelRecorder = recorder;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (recording) {
					try {
						// getMaxAmplitude gives the peak since the previous call, up to 32767;
						// 32767 / 2048 is about 16, and a quiet room gives close to 0.
						audioVal = levelRecorder.getMaxAmplitude() / 2048.0;
						Thread.sleep(100);
					} catch (Exception e) {
						break;
					}
				}
				audioVal = 0;
			}
		}).start();
	}

	/** Stops the recording; the clip is then complete in the mp3 path. */
	public void stopRecordingAndConvertFile() {
		if (!recording) {
			return;
		}
		recording = false;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() fails when almost nothing was recorded; the file is then unusable.
			e.printStackTrace();
		}
	}

	/** Deletes the raw file (the callers' flag 1). */
	public void cleanFile(int cleanFlag) {
		if (cleanFlag == 1) {
			new File(rawPath).delete();
		}
	}

	public void close() {
		// Clearing the flag here as well ends the sampling thread when close is called without
		// stopping first.
		recording = false;
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
