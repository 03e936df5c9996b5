/*
 * Plays the video at the "url" extra in a VideoView with standard media controls. Playback is
 * requested at once, but the view is shrunk to 1x1 pixels until the prepared listener hides the
 * wait label and progress bar and restores wrap-content size. A playback error shows a dialog that
 * closes the activity when dismissed, and a rotate button switches between portrait and landscape.
 */
package ir.torravel.prestashop.Activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.R;

import java.util.Objects;

public class VideoViewActivity extends AppCompatActivity {

    private TextView labelWait;
    private ProgressBar progressBar;
    private VideoView video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        labelWait = findViewById(R.id.videoViewLabelWait);
        labelWait.setText(Tr.trans("Please be patient until playing the video."));

        progressBar = findViewById(R.id.videoViewProgressBar);

        Button buttonClose = findViewById(R.id.videoViewButtonClose);
        buttonClose.setOnClickListener(v -> finish());

        Button buttonRotate = findViewById(R.id.videoViewButtonRotate);
        buttonRotate.setOnClickListener(v -> rotate());

        // requireNonNull throws if the activity was started with no extras at all.
        final String url = Objects.requireNonNull(getIntent().getExtras()).getString("url");
        video = findViewById(R.id.videoView);
        Uri videoUri = Uri.parse(url);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(videoUri);
        video.start();

        // Keep the video hidden until it is prepared
        video.getLayoutParams().width = 1;
        video.getLayoutParams().height = 1;

        video.setOnPreparedListener(mediaPlayer -> {
            labelWait.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            video.getLayoutParams().width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            video.getLayoutParams().height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        });

        video.setOnErrorListener((mediaPlayer, i, i1) -> {
            labelWait.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            ToolsCore.showDialogOk(this, Tr.trans("Can't play this video."), null, dialogInterface -> finish());
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and does not call a completion listener.
            return true;
        });
    }

    private void rotate() {
        // After the first tap the orientation stays fixed at the requested value and no longer
        // follows the device.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
