/*
 * Records microphone audio as raw 16-bit mono PCM at 44100 Hz into a cache file. Start asks for
 * RECORD_AUDIO permission where needed, then opens an AudioRecord and a background thread. That
 * thread copies buffers to the file while an atomic flag stays set. Stop, or leaving the screen,
 * clears the flag, waits for the thread, and only then stops and releases the recorder. The two
 * buttons are enabled in turn to show whether recording is running.
 */
package ir.torravel.prestashop.Activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;

import ir.torravel.prestashop.Classes.RequestSupportActivity;
import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class KfaSupportThreadActivity extends RequestSupportActivity {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 256;

    private static final int SAMPLING_RATE_IN_HZ = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int BUFFER_SIZE_FACTOR = 2;
    /**
     * Twice the platform minimum for this format, computed once when the class loads; a minimum of
     * 3584 bytes, for example, would give 7168.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLING_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT) * BUFFER_SIZE_FACTOR;

    /**
     * Shared between the UI thread and the recording thread; the loop checks it before each read.
     */
    private final AtomicBoolean recordingInProgress = new AtomicBoolean(false);

    private AudioRecord recorder = null;
    private Thread recordingThread = null;

    private Button startButton;
    private Button stopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kfashupport_thread);
        startButton = findViewById(R.id.kfaSupportThreadRecordingStart);
        stopButton = findViewById(R.id.kfaSupportThreadRecordingStop);
        startButton.setOnClickListener(v -> getPermission());
        stopButton.setOnClickListener(v -> stopRecording());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here ends recording whenever the screen is paused; stopRecording does nothing
        // if no recorder is open.
        stopRecording();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                // An empty result array, as from a cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRecording();
                else
                    ToolsCore.displayInfo(Tr.trans("Permission was not granted."));
                break;
        }
    }

    private void startRecording() {
        // A new recorder is created for each start and released in stopRecording.
        recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLING_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, BUFFER_SIZE);
        recorder.startRecording();
        // Set before the thread starts so its loop runs at least once.
        recordingInProgress.set(true);
        recordingThread = new Thread(new RecordingRunnable(), "Recording Thread");
        recordingThread.start();
        startButton.setEnabled(false);
        stopButton.setEnabled(true);
    }

    private void stopRecording() {
        // A null recorder means no recording is running, so repeated stops are harmless.
        if (null == recorder)
            return;
        recordingInProgress.set(false);
        try {
            // Waits for the thread to finish its last read before the recorder is stopped and
            // released under it.
            recordingThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt status that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        recordingThread = null;
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
    }

    private void getPermission() {
        // Runtime permission checks only apply from API 23; older versions grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The request is made from the dialog's OK handler, and recording starts later
                // from onRequestPermissionsResult.
                ToolsCore.showDialogOk(this, Tr.trans("We need record audio permission. Please grant required permission."),
                        (dialog, which) -> requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO), null);
                return;
            }
            startRecording();
        } else
            startRecording();
    }

    private class RecordingRunnable implements Runnable {

        @Override
        public void run() {
            // Each recording overwrites the same file, since FileOutputStream truncates it on
            // open.
            final File file = new File(getExternalCacheDir(), "recording.pcm");
            final ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
            try (final FileOutputStream outStream = new FileOutputStream(file)) {
                while (recordingInProgress.get()) {
                    // Returns the number of bytes read, or a negative AudioRecord error code.
                    final int result = recorder.read(buffer, BUFFER_SIZE);
                    if (result < 0)
                        throw new RuntimeException("Reading of audio buffer failed: " + getBufferReadFailureReason(result));
                    outStream.write(buffer.array(), 0, result);
                    // Resets the buffer position before the next read.
                    buffer.clear();
                }
            } catch (IOException e) {
                // Write failures are rethrown unchecked on the recording thread.
                throw new RuntimeException("Writing of recorded audio failed", e);
            }
        }

        /**
         * Turns a negative read result into its AudioRecord constant name for the error message;
         * unknown codes keep their number.
         */
        private String getBufferReadFailureReason(int errorCode) {
            switch (errorCode) {
                case AudioRecord.ERROR_INVALID_OPERATION:
                    return "ERROR_INVALID_OPERATION";
                case AudioRecord.ERROR_BAD_VALUE:
                    return "ERROR_BAD_VALUE";
                case AudioRecord.ERROR_DEAD_OBJECT:
                    return "ERROR_DEAD_OBJECT";
                case AudioRecord.ERROR:
                    return "ERROR";
                default:
                    return "Unknown (" + errorCode + ")";
            }
        }
    }
}
