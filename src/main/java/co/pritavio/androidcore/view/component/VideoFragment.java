/*
 * Plays a video component's url in a VideoView with a MediaController. moveVideoFrame switches
 * between windowed and full screen. It detaches the frame and re-attaches it to the activity's
 * content view with match-parent params, or back to mRoot with the saved params. The full-screen
 * flag follows from the new parent, and the button icon is refreshed after every move.
 * onDestroyView undoes full screen before the view goes away.
 */
package co.pritavio.androidcore.view.component;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.component.Video;
import co.pritavio.androidcore.view.BaseFragment;
import co.pritavio.androidcore.view.custom.IconDrawable;

import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * The fragment used to show the video component. Full screen moves the video frame from this
 * fragment's view into the activity's content view, over everything else, and back.
 */
public class VideoFragment extends BaseFragment {

    private static final String ARG_VIDEO = "VideoFragment.Video";
    private Video mVideo;
    private ViewGroup mRoot;
    private View mVideoFrame;
    private VideoView mVideoView;
    /**
     * Captured before any move, so returning to the window restores the frame's original size.
     */
    private ViewGroup.LayoutParams mWindowedParams;
    private ImageButton mFullScreenButton;
    /**
     * True exactly while the frame's parent is not mRoot.
     */
    private boolean mFullScreen;

    public VideoFragment() {
    }

    public static VideoFragment newInstance(Video video) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_VIDEO, video);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideo = (Video) getArguments().getSerializable(ARG_VIDEO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = (ViewGroup) inflater.inflate(R.layout.component_video, container, false);
        mVideoFrame = mRoot.findViewById(R.id.video_frame);
        mVideoView = mRoot.findViewById(R.id.video_view);
        mFullScreenButton = mRoot.findViewById(R.id.video_full_screen);
        mWindowedParams = mVideoFrame.getLayoutParams();

        MediaController mediaController = new MediaController(requireContext());
        // The controls anchor to the video view. Playback isn't started here; it starts from the
        // controls.
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setVideoURI(Uri.parse(mVideo.fields.url));

        mFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFullScreen) {
                    endVideoFullScreen();
                } else {
                    // Match-parent params fill the content view, and the frame is added after the
                    // existing children, so it draws over them.
                    moveVideoFrame((ViewGroup) requireActivity().findViewById(android.R.id.content),
                            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        });
        updateFullScreenButton();
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        // A full screen frame would otherwise stay over the next screen.
        if (mFullScreen) {
            endVideoFullScreen();
        }
        super.onDestroyView();
    }

    public boolean isVideoFullScreen() {
        return mFullScreen;
    }

    public void endVideoFullScreen() {
        // Also callable when not in full screen; onDestroyView checks the flag before calling it.
        moveVideoFrame(mRoot, mWindowedParams);
    }

    /**
     * Re-parenting recreates the video's surface, which resets the player, so the position and
     * the playing state are carried over.
     */
    private void moveVideoFrame(ViewGroup newParent, ViewGroup.LayoutParams params) {
        // Read before detaching, since re-parenting resets the player.
        int position = mVideoView.getCurrentPosition();
        boolean playing = mVideoView.isPlaying();

        ((ViewGroup) mVideoFrame.getParent()).removeView(mVideoFrame);
        newParent.addView(mVideoFrame, params);
        // Moving into the content view gives true; moving back to mRoot gives false.
        mFullScreen = newParent != mRoot;

        // Seeking to the saved position resumes at the same point: a position of 42000 ms resumes
        // at 42 seconds.
        mVideoView.seekTo(position);
        if (playing) {
            mVideoView.start();
        }
        updateFullScreenButton();
    }

    private void updateFullScreenButton() {
        // The compress icon shows while in full screen and the expand icon otherwise, both white.
        mFullScreenButton.setImageDrawable(new IconDrawable(requireContext(),
                mFullScreen ? FontAwesomeIcons.fa_compress : FontAwesomeIcons.fa_expand)
                .color(Color.WHITE));
    }
}
