/*
 * Runs the in-call screen: it inflates the call layout, looks up each control, and forwards taps,
 * touches and drags to the CallPresenter given through setPresenter. The presenter calls back
 * through the CallView methods to tint icons, swap the avatar, name text, placeholder and video
 * views, open dialogs, or show a web page. setPresenter must run before onResume, which starts the
 * presenter and hands it the avatar and video views. onDestroyView destroys the presenter and
 * clears the field. Remote video state strings and local video flags are posted to the fragment's
 * handler. onViewCreated, onResume, setVideoSize and setMicEnabled each use
 * AppUtils.isCaptureTextureSupported() to pick the same local capture view.
 */
package com.welsanor.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welsanor.call.parking.CallParkingManager;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import unnamed.CallAnswerer;
import unnamed.CallPresenter;
import androidx.core.content.ContextCompat;
import unnamed.AppUtils;
import unnamed.CallUtils;
import unnamed.Logger2;

/**
 * This fragment is in charge of showing call screen with all buttons and state of the call.
 */
public class CallFragment extends Fragment implements CallView {

    /**
     * Built with no looper argument, so it is bound to the looper of the thread that constructs
     * the fragment. showMessage and setMicEnabled post their view updates to it, so those updates
     * run later on that looper rather than inside the caller.
     */
    public Handler handler = new Handler();
    // View elements
    public FloatingActionButton webFab;
    public WebView webView;
    public LinearLayout callOptionsLayout;
    public FrameLayout placeHolderLayout;
    public FrameLayout muteButton, videoButton, speakerButton, holdButton, endCallButton, dialpadButton, transferButtonLayout, parkButton;
    public Button transferButton;
    public ImageView muteIcon;
    public ImageView videoIcon;
    public ImageView transferIcon;
    public ImageView parkIcon;
    public ImageView speakerIcon;
    public ImageView holdIcon;
    public ImageView dolbyIcon;
    public ImageView videoPlaceHolderIcon;
    public ImageView avatarIcon;
    public TextView fullNameText;
    public TextureView videoSurface;
    public TextureView videoCaptureSurface;
    public TextureView videoCaptureTexture;
    public LinearLayout iconLayout;
    public RelativeLayout cameraLayout;
    public RelativeLayout callParentLayout;
    public TextView remoteVideoStatusText;
    public LinearLayout optionsLayout;

    // Other
    public CallPresenter presenter;
    /**
     * Holds the open video-permission dialog so that a new request can dismiss the old one first
     * and onDestroyView can close it.
     */
    public AlertDialog permissionDialog = null;
    /**
     * Holds the open video-declined dialog so that a repeat can replace it, the three-second timer
     * can close it, and onDestroyView can dismiss it.
     */
    public AlertDialog videoDeclineDialog = null;
    /**
     * Kept in a field because hideKeyboard detaches the video button's listener and later
     * re-attaches this same instance.
     */
    public View.OnClickListener videoClickListener;

    /**
     * @param backgroundColor background color of the placeholder layout,
     *                        pass 0 for getting default color.
     * @return new instance of the call fragment using specific background
     */
    public static CallFragment newInstance(int backgroundColor) {
        CallFragment fragment = new CallFragment();

        // The color goes into the arguments Bundle, which survives fragment recreation, and
        // onViewCreated reads it back under the same key.
        Bundle args = new Bundle();
        args.putInt("background:color", backgroundColor);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_call, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() here returns the same view that onCreateView returned, so every lookup below
        // searches the inflated call layout.
        callParentLayout = getView().findViewById(R.id.rlCallParent);

        callOptionsLayout = getView().findViewById(R.id.llCallOptions);
        placeHolderLayout = getView().findViewById(R.id.flPlaceHolder);
        iconLayout = getView().findViewById(R.id.flIcon);
        muteButton = getView().findViewById(R.id.flMute);
        videoButton = getView().findViewById(R.id.flVideo);
        speakerButton = getView().findViewById(R.id.flSpeaker);
        holdButton = getView().findViewById(R.id.flHold);
        endCallButton = getView().findViewById(R.id.flEndCall);
        dialpadButton = getView().findViewById(R.id.flDialpad);
        transferButtonLayout = getView().findViewById(R.id.flTransfer);
        parkButton = getView().findViewById(R.id.flPark);
        optionsLayout = getView().findViewById(R.id.ll_options);
        transferButton = getView().findViewById(R.id.btnTransfer);
        muteIcon = getView().findViewById(R.id.ivMute);
        videoIcon = getView().findViewById(R.id.ivVideo);
        transferIcon = getView().findViewById(R.id.ivTransfer);
        parkIcon = getView().findViewById(R.id.ivPark);
        speakerIcon = getView().findViewById(R.id.ivSpeaker);
        holdIcon = getView().findViewById(R.id.ivHold);
        avatarIcon = getView().findViewById(R.id.ivAvatar);
        videoSurface = getView().findViewById(R.id.videoSurface);
        cameraLayout = getView().findViewById(R.id.rlCamera);
        videoCaptureSurface = getView().findViewById(R.id.videoCaptureSurface);
        videoCaptureTexture = getView().findViewById(R.id.videoCaptureTexture);
        dolbyIcon = getView().findViewById(R.id.ivDolby);
        remoteVideoStatusText = getView().findViewById(R.id.tvRemoteVideoStatus);
        // Starts empty, and only handleVideoState later fills it with a paused or off message.
        remoteVideoStatusText.setText("");
        fullNameText = getView().findViewById(R.id.tvFullName);
        videoPlaceHolderIcon = getView().findViewById(R.id.ivVideoCaptureSurfacePlaceHolder);
        // Stays hidden until setMicEnabled(false) shows it over the local capture view.
        videoPlaceHolderIcon.setVisibility(View.GONE);

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listeners read presenter when they are tapped, not when they are registered,
                // so the presenter only has to be set before the first tap.
                presenter.toggleMute();
            }
        });
        videoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.handleVideoRequest();
            }
        };
        videoButton.setOnClickListener(videoClickListener);


        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onMenuClick();
            }
        });
        holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.toggleHold();
            }
        });
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.endCall();
            }
        });
        dialpadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.showDialpad();
                // After the dialpad opens, LinphoneManager is told to stop only when
                // CallUtils.shouldStopOnDialpad() returns true.
                if(CallUtils.shouldStopOnDialpad()) {
                    LinphoneManager.getInstance().onStop();
                }
            }
        });
        // findViewById returns null when the inflated layout has no flPark view. In that case the
        // park button and the weight sums are left as the layout defines them.
        if (parkButton != null) {
            // Park is offered only when both the app-level flag and the CallParkingManager flag
            // are on.
            if (AppUtils.isCallParkingEnabled(requireContext()) && CallParkingManager.getInstance((FrsipApplication) requireActivity().getApplication()).isParkingEnabled()) {
                parkButton.setVisibility(View.VISIBLE);
                parkButton.setOnClickListener(v -> onParkClicked(v));

                // The weight sum grows by one when park is visible. In landscape the sum is on
                // callOptionsLayout (8 with park, 7 without). In portrait it is on optionsLayout
                // (5 with park, 4 without).
                if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                    callOptionsLayout.setWeightSum(8);
                } else {
                    optionsLayout.setWeightSum(5);
                }
            } else {
                parkButton.setVisibility(View.GONE);

                if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                    callOptionsLayout.setWeightSum(7);
                } else {
                    optionsLayout.setWeightSum(4);
                }
            }
        }
        transferButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.notifyVideoState();
            }
        });

        AppUtils.isCaptureTextureSupported();

        videoSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // toggleControls fires only on ACTION_UP, so one tap toggles once instead of once
                // per down and move event. Every event still goes to presenter.onTouch. Returning
                // true consumes the gesture, so this view keeps getting the rest of its events.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    presenter.toggleControls();
                }
                presenter.onTouch(motionEvent);

                return true;
            }
        });

        cameraLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The presenter decides whether the camera preview consumes the touch, and it is
                // given the layout being touched.
                return presenter.onTouchToDrag(motionEvent, cameraLayout);
            }
        });

        callParentLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                // Drag events over the whole call screen go to the presenter along with both the
                // parent and the camera layout. Its return value decides whether the drag is
                // accepted.
                return presenter.onDrag(dragEvent, callParentLayout, cameraLayout);
            }
        });

        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.completeTransfer();
            }
        });

        // Needs getView(), so it can only run once the view exists. It also leaves the web view
        // hidden until loadUrl.
        initWebView();

        webFab = getView().findViewById(R.id.fabWeb);
        webFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.togglePause();
            }
        });

        // Worked example: newInstance(0) stores 0, so the color falls back to
        // R.color.bg_call_screen. A color that is exactly 0 (fully transparent black) therefore
        // can't be requested this way.
        int color = getArguments().getInt("background:color");
        if (color == 0) {
            color = ContextCompat.getColor(requireContext(), R.color.bg_call_screen);
        }
        placeHolderLayout.setBackgroundColor(color);

        // Exactly one local capture view is visible at a time. onResume, setCaptureSize and
        // setLocalVideoShown must pick the same view using the same check.
        if (AppUtils.isCaptureTextureSupported()) {
            videoCaptureTexture.setVisibility(View.VISIBLE);
            videoCaptureSurface.setVisibility(View.GONE);
        } else {
            videoCaptureSurface.setVisibility(View.VISIBLE);
            videoCaptureTexture.setVisibility(View.GONE);
        }
    }

    /**
     * presenter.start() runs before the avatar and video views are handed over. The local view
     * given here must be the same one made visible in onViewCreated.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger2.info("Call fragment now showing");
        // presenter must already be set here, because start() is called on it directly. Each
        // resume starts it again and hands it the avatar and video views again.
        presenter.start();
        presenter.loadAvatar(avatarIcon);
        presenter.setVideoTexture(videoSurface);
        if (AppUtils.isCaptureTextureSupported()) {
            presenter.setPreviewWindow(videoCaptureTexture);
        } else {
            presenter.setPreviewWindow(videoCaptureSurface);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Destroying and nulling the presenter here is why applyVideoState and refreshAudioRoute
        // copy the field into a local and check it for null.
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }

        // Cleared so that the runnable posted by setMicEnabled finds null and skips these views.
        videoCaptureSurface = null;
        videoCaptureTexture = null;

        if (videoSurface != null) {
            // The touch listener is removed before the reference is dropped.
            videoSurface.setOnTouchListener(null);
            videoSurface = null;
        }

        // Dismissed here so that neither dialog stays on screen after the call view is gone.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }

        if (videoDeclineDialog != null) {
            videoDeclineDialog.dismiss();
            videoDeclineDialog = null;
        }
    }

    @Override
    public boolean isMuted() {
        // Returns true exactly when the placeholder layout is visible. hideControls makes it
        // visible and showLoading hides it.
        return placeHolderLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public int getCallDuration() {
        // Returns the remote video view's current width in pixels, which is 0 before the first
        // layout pass.
        return videoSurface.getWidth();
    }

    @Override
    public int getCameraIndex() {
        // Returns the remote video view's current height in pixels, which is 0 before the first
        // layout pass.
        return videoSurface.getHeight();
    }

    @Override
    public void loadUrl(String url,
                  WebViewClient webViewClient) {
        // Shows the web view and enables the pause button before loading, so the page is visible
        // while it loads.
        webView.setVisibility(View.VISIBLE);
        webFab.setVisibility(View.VISIBLE);
        webFab.setEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Skips progress updates when getActivity() returns null, because page loading can go on
                // after that point.
                if (getActivity() == null) {
                    return;
                }
                // WebView reports progress from 0 to 100, while Activity.setProgress takes 0 to
                // 10000. For example, 45 becomes 4500.
                getActivity().setProgress(newProgress * 100);
            }
        });
        // Navigation and page events go to the caller's client, while progress uses the chrome
        // client set above.
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);
    }

    @Override
    public void hideLoading() {
        // Hides only the web view and leaves the pause button as it is. refreshCallView hides
        // both.
        webView.setVisibility(View.GONE);
    }

    @Override
    public void finishCall() {
        // Shows the web view again without touching the pause button's state.
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshCallView() {
        webView.setVisibility(View.GONE);
        webFab.setVisibility(View.GONE);
    }

    @Override
    public void showToast(String fullName) {
        Logger2.info("CallFragment showFullNameText: %s", fullName);
        // hideControls later reads this text to decide between showing the name and showing the
        // avatar.
        fullNameText.setText(fullName);
        fullNameText.setVisibility(View.VISIBLE);
        avatarIcon.setVisibility(View.GONE);
    }

    @Override
    public void dismissDialog() {
        Logger2.info("CallFragment hideFullNameText");
        // A TextView given null text reports empty text, so a later hideControls falls back to the
        // avatar.
        fullNameText.setText(null);
        fullNameText.setVisibility(View.GONE);
        avatarIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void showNetworkWarning() {
        // Each icon has a tint pair, with defaultBg from one method and white from its partner.
        // The pairs are: video (showNetworkWarning and showCallControls), hold (pauseCall and
        // showCallTimer), mute (muteAudio and endCall2) and speaker (showHoldState and
        // showRingtone).
        AppUtils.tintDrawable(videoIcon.getDrawable(),
                ContextCompat.getColor(getActivity(), R.color.defaultBg));
    }

    @Override
    public void showCallControls() {
        // Checked for null because applyVideoState can call this after the views are cleared or
        // when getActivity() returns null.
        if (videoIcon != null && getActivity() != null) {
            AppUtils.tintDrawable(videoIcon.getDrawable(),
                    ContextCompat.getColor(getActivity(), android.R.color.white));
        }
    }

    @Override
    public void pauseCall() {
        AppUtils.tintDrawable(holdIcon.getDrawable(),
                ContextCompat.getColor(getActivity(), R.color.defaultBg));
    }

    @Override
    public void showCallTimer() {
        AppUtils.tintDrawable(holdIcon.getDrawable(),
                ContextCompat.getColor(getActivity(), android.R.color.white));
    }

    @Override
    public void muteAudio() {
        AppUtils.tintDrawable(muteIcon.getDrawable(),
                ContextCompat.getColor(getActivity(), R.color.defaultBg));
    }

    @Override
    public void endCall2() {
        AppUtils.tintDrawable(muteIcon.getDrawable(),
                ContextCompat.getColor(getActivity(), android.R.color.white));
    }

    @Override
    public void setSpeakerphone(boolean isEnabled) {
        // Enables or disables the mute button. Only disabling re-tints its icon (to
        // text_button_disabled), so after enabling, the icon keeps its old tint until muteAudio or
        // endCall2 sets one.
        muteButton.setEnabled(isEnabled);
        if (!isEnabled) {
            AppUtils.tintDrawable(muteIcon.getDrawable(),
                    ContextCompat.getColor(getActivity(), R.color.text_button_disabled));
        }
    }

    @Override
    public void setVideoEnabled(boolean isEnabled) {
        // Same pattern as setSpeakerphone, but for the video button. Only disabling greys the
        // icon, and a later tint call must restore it.
        videoButton.setEnabled(isEnabled);
        if (!isEnabled) {
            AppUtils.tintDrawable(videoIcon.getDrawable(),
                    ContextCompat.getColor(getActivity(), R.color.text_button_disabled));
        }
    }

    @Override
    public void showError(String transferText) {
        // Puts the given text on the transfer button.
        transferButton.setText(transferText);
    }

    @Override
    public void showHoldState() {
        AppUtils.tintDrawable(speakerIcon.getDrawable(),
                ContextCompat.getColor(getActivity(), R.color.defaultBg));
    }

    @Override
    public void showRingtone() {
        AppUtils.tintDrawable(speakerIcon.getDrawable(),
                ContextCompat.getColor(getActivity(), android.R.color.white));
    }

    @Override
    public void switchCamera() {
        // switchCamera hides the dolby icon and hideVideoCall shows it. Both skip the icon when it
        // is null.
        if (dolbyIcon != null) {
            dolbyIcon.setVisibility(View.GONE);
        }

    }

    @Override
    public void hideVideoCall() {
        if (dolbyIcon != null ) {
            dolbyIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void releaseCamera() {
        callOptionsLayout.setVisibility(View.VISIBLE);
        // Shows the options row, and shows the dolby icon only while presenter.isConferenceCall()
        // is true. stopRingtone hides both.
        dolbyIcon.setVisibility(presenter.isConferenceCall() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void stopRingtone() {
        callOptionsLayout.setVisibility(View.GONE);

        dolbyIcon.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        Logger2.info("TAG_VIDEO: showVideo()");

        // Both capture views are invalidated, whichever one is visible. Hiding the placeholder,
        // name and avatar lets the video show through.
        videoCaptureTexture.postInvalidate();
        videoCaptureSurface.postInvalidate();

        placeHolderLayout.setVisibility(View.GONE);

        fullNameText.setVisibility(View.GONE);

        avatarIcon.setVisibility(View.GONE);
    }

    @Override
    public void hideControls() {
        Logger2.info("TAG_VIDEO: hideVideo()");
        placeHolderLayout.setVisibility(View.VISIBLE);

        Logger2.info("CallFragment hideVideo. mTextViewFullName.getText(): %s",
                fullNameText.getText() != null ?
                        fullNameText.getText() : "null");

        // Worked example: after showToast("Ann") the text has length 3, so the name shows and the
        // avatar hides. After dismissDialog the text is empty, so the avatar shows.
        if (fullNameText.getText() != null
                && fullNameText.getText().length() > 0) {
            fullNameText.setVisibility(View.VISIBLE);

            avatarIcon.setVisibility(View.GONE);
        } else {
            fullNameText.setVisibility(View.GONE);

            avatarIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setPresenter(CallPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void initCallService(Context context, final FrsipCallPresenter.VideoPermissionCallback callback) {
        // If the activity is finishing, no dialog is built and callback.onDenied() is called at
        // once.
        if (!requireActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

            builder.setTitle(R.string.video_call_permission_by_remote)
                    .setMessage(R.string.remote_asks_for_video_permission)
                    .setNegativeButton(R.string.call_update_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface,
                                                    int i) {
                                    callback.cancel();
                                }
                            }).setPositiveButton(R.string.call_update_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface,
                                            int i) {
                            callback.onAccepted();
                        }
                    }).setCancelable(false);

            // Any earlier permission dialog is dismissed before it is replaced, so at most one is
            // tracked and shown.
            if (permissionDialog != null) {
                permissionDialog.dismiss();
                permissionDialog = null;
            }
            permissionDialog = builder.create();
            permissionDialog.show();
        } else {
            callback.onDenied();
        }
    }

    @Override
    public void showMessage(String videoState) {
        // Posted rather than run inline, so handleVideoState runs later on the handler's looper,
        // possibly after the view has been destroyed.
        handler.post(() -> handleVideoState(videoState));
    }

    @Override
    public void setVideoSize(int width, int height) {
        // Sizes the visible capture view, the placeholder icon and the camera layout to the same
        // width and height. Only the existing layout params are changed, so the new size takes
        // effect on the next layout pass.
        if (AppUtils.isCaptureTextureSupported()) {
            videoCaptureTexture.getLayoutParams().width = width;
            videoCaptureTexture.getLayoutParams().height = height;
        } else {
            videoCaptureSurface.getLayoutParams().width = width;
            videoCaptureSurface.getLayoutParams().height = height;
        }
        videoPlaceHolderIcon.getLayoutParams().width = width;
        videoPlaceHolderIcon.getLayoutParams().height = height;

        cameraLayout.getLayoutParams().width = width;
        cameraLayout.getLayoutParams().height = height;
    }

    public final void onParkClicked(View view) {
        //Launch Parking process
        presenter.parkCall();
    }

    @Override
    public void resumeCall() {
        // Shows the transfer button, disables its layout and greys its icon. showVideoCall
        // reverses all three.
        transferButton.setVisibility(View.VISIBLE);
        transferButtonLayout.setEnabled(false);
        AppUtils.tintDrawable(transferIcon.getDrawable(),
                ContextCompat.getColor(getActivity(), R.color.text_button_disabled));
    }

    @Override
    public void showVideoCall() {
        transferButton.setVisibility(View.GONE);
        transferButtonLayout.setEnabled(true);
        AppUtils.tintDrawable(transferIcon.getDrawable(),
                ContextCompat.getColor(getActivity(), android.R.color.white));
    }

    @Override
    public void hideKeyboard() {
        // Taps on the video button do nothing for about one second. The timer's onFinish then
        // re-attaches the saved listener, and its ticks are ignored.
        videoButton.setOnClickListener(null);

        // Re-attach the video click listener after one second
        new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                videoButton.setOnClickListener(videoClickListener);
            }
        }.start();
    }

    @Override
    public boolean isActive() {
        // True only while the fragment is added and its view exists, that is, between onCreateView
        // and onDestroyView.
        return isAdded() && getView() != null;
    }

    @Override
    public void setVolume(int messageRes) {
        // messageRes is a string resource id, shown as a long toast.
        Toast.makeText(requireContext(), messageRes, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showIncomingCall() {

    }

    @Override
    public void setMicEnabled(boolean videoFlag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // When videoFlag is true, the placeholder icon is hidden and a surface capture
                // view is made transparent. When it is false, a surface gets the placeholder color
                // and the icon is shown. TextureView does not support background drawables, so the
                // texture path only invalidates.
                if (videoFlag) {
                    videoPlaceHolderIcon.setVisibility(View.GONE);
                    if (AppUtils.isCaptureTextureSupported()) {
                        if (videoCaptureTexture != null) {
                            videoCaptureTexture.invalidate();
                        }
                    } else {
                        if (videoCaptureSurface != null) {
                            videoCaptureSurface.setBackgroundColor(Color.TRANSPARENT);
                            videoCaptureSurface.invalidate();
                        }
                    }
                } else {
                    if (AppUtils.isCaptureTextureSupported()) {
                        if (videoCaptureTexture != null) {
                            videoCaptureTexture.invalidate();
                        }
                    } else {
                        if (videoCaptureSurface != null) {
                            videoCaptureSurface.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.local_video_place_holder));
                            videoCaptureSurface.invalidate();
                        }
                    }
                    videoPlaceHolderIcon.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private boolean isVideoEnabled() {
        // Returns whatever CallAnswerer.Companion.isSpeakerOn reports for a null argument.
        // showVideoDeclinedDialog uses it to decide whether to route audio to the speaker.
        return CallAnswerer.Companion.isSpeakerOn(null);
    }

    public final void handleVideoState(String videoState) {
        // Worked example: "video_declined" disables video and opens the declined dialog. The
        // status block below then only invalidates videoSurface, so the status text keeps whatever
        // it last showed.
        if ("on".equals(videoState)) {
            enableVideo();
        } else if ("video_declined".equals(videoState)) {
            disableVideo();
            showVideoDeclinedDialog();
        } else if ("video_accepted".equals(videoState)) {
            enableVideo();
        }

        // Only "on", "pause", "off", "video_declined" and "video_accepted" have any effect; any
        // other string is ignored. "pause" and "off" only change the status text and never call
        // enableVideo or disableVideo. The null checks are needed because onDestroyView clears videoSurface,
        // and this can run later from a posted runnable.
        if (remoteVideoStatusText != null && videoSurface != null) {
            if ("on".equals(videoState)) {
                remoteVideoStatusText.setText("");
                videoSurface.invalidate();
            } else if ("pause".equals(videoState)) {
                videoSurface.invalidate();
                remoteVideoStatusText.setText(getString(R.string.remote_camera_paused));
            } else if ("off".equals(videoState)) {
                videoSurface.invalidate();
                remoteVideoStatusText.setText(getString(R.string.remote_camera_off));
            } else if ("video_declined".equals(videoState)) {
                videoSurface.invalidate();
            } else if ("video_accepted".equals(videoState)) {
                remoteVideoStatusText.setText("");
                videoSurface.invalidate();
            }
        }
    }

    public final void showVideoDeclinedDialog() {
        // Returns without showing anything when there is no activity or the activity is finishing.
        if (getActivity() == null) {
            return;
        }
        if (!getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(getString(R.string.remote_camera_decline))
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                // The empty listener is enough, because AlertDialog buttons
                                // dismiss the dialog by default. The field stays set until the
                                // timer or onDestroyView clears it.
                                @Override
                                public void onClick(DialogInterface dialogInterface,
                                                    int i) {
                                }
                            });

            if (videoDeclineDialog != null) {
                videoDeclineDialog.dismiss();
                videoDeclineDialog = null;
            }
            videoDeclineDialog = builder.create();
            videoDeclineDialog.show();
            // Three seconds (3000 ms) after it shows, the dialog is closed if it is still tracked.
            // Audio is then routed to the speaker whenever isVideoEnabled() returns true.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (videoDeclineDialog != null) {
                        videoDeclineDialog.dismiss();
                        videoDeclineDialog = null;
                    }
                    if (isVideoEnabled()) {
                        CallAnswerer.Companion.routeToSpeaker(null, true);
                    }
                }
            }, 3000);
        }
    }

    public final void enableVideo() {
        // Video state is applied first, and then the presenter refreshes the call UI.
        applyVideoState(true);
        refreshAudioRoute();
    }

    public final void disableVideo() {
        // Same order as enableVideo, with video switched off.
        applyVideoState(false);
        refreshAudioRoute();
    }

    /**
     * Copies presenter into a local first, because onDestroyView sets the field to null and this method can
     * run from posted work after that. The steps run in a fixed order: prepare, then set the flag,
     * then update the video.
     */
    private void applyVideoState(boolean enabled) {
        CallPresenter p = presenter;
        if (p == null) {
            return;
        }

        p.resetAutoHide();
        p.onVideoSwitched(enabled);
        p.switchVideo(enabled, false);
        if (!enabled) {
            // Turning video off also re-tints the video icon white. showCallControls checks for
            // cleared views itself.
            showCallControls();
        }
    }

    private void refreshAudioRoute() {
        Logger2.debug("refreshAudioRoute");
        // Copies the field into a local and checks it for null, for the same reason as
        // applyVideoState.
        CallPresenter p = presenter;
        if (p != null) {
            p.updateCallUi();
        }
    }

    private void retryParking(Dialog dialog, View view) {
        // The parking-failed dialog is dismissed first, and then the presenter is asked to park
        // again.
        dialog.dismiss();
        presenter.parkCall();
    }

    public static  void dismissDialog(Dialog dialog, View view){
        // Static so the Cancel lambda in showSettings can pass the dialog it closes.
        dialog.dismiss();
    }

    public final void initWebView() {
        webView = getView().findViewById(R.id.wvInCall);
        // JavaScript is on, overview mode and a wide viewport fit the page to the view width, and
        // LOAD_NO_CACHE makes every load fetch from the network.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVisibility(View.GONE);
    }

    @Override
    public void showSettings() {
        // Shows the parking-failed dialog, and only when an activity exists and is not finishing.
        if (getActivity() == null) {
            return;
        }

        if (!getActivity().isFinishing()) {
            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The window background is made transparent so only the parking_failed_dialog layout
            // is drawn. It has no title bar and closes on an outside touch.
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.parking_failed_dialog);
            dialog.setCanceledOnTouchOutside(true);

            TextView cancel = dialog.findViewById(R.id.cancel);
            TextView retry = dialog.findViewById(R.id.retry);

            // Retry goes through retryParking and Cancel goes through the static dismissDialog.
            // Both close this same dialog.
            retry.setOnClickListener(view -> retryParking(dialog, view));
            cancel.setOnClickListener(view -> dismissDialog(dialog, view));

            dialog.show();
        }
    }
}
