/*
 * Declares what a call screen must offer its controlling code: reading and changing call state,
 * microphone, speaker, volume and camera, toggling video and controls, showing errors, messages
 * and dialogs, and loading web content. Only signatures are given, so call order and any shared
 * state are left to implementers and callers.
 */
package com.welsanor.call;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebViewClient;

import unnamed.BaseView;
import unnamed.CallPresenter;

/**
 * Implementers also take on every BaseView method, bound to CallPresenter.
 */
public interface CallView extends BaseView<CallPresenter> {

  int getCallDuration();

  void resumeCall();

  void pauseCall();

  void finishCall();

  boolean isMuted();

  void setMicEnabled(boolean enabled);

  void muteAudio();

  void setSpeakerphone(boolean enabled);

  void stopRingtone();

  void showLoading();

  void hideLoading();

  void releaseCamera();

  int getCameraIndex();

  void showVideoCall();

  void hideVideoCall();

  void showError(String error);

  void showMessage(String message);

  void switchCamera();

  void setVideoEnabled(boolean enabled);

  /**
   * The callback type is nested in FrsipCallPresenter, not in the bound CallPresenter, so
   * implementers depend on both types.
   */
  void initCallService(Context application, FrsipCallPresenter.VideoPermissionCallback callback);

  void showHoldState();

  void setVideoSize(int width, int height);

  void showNetworkWarning();

  void showToast(String message);

  void refreshCallView();

  Activity getActivity();

  void showCallControls();

  void hideControls();

  void showCallTimer();

  void showIncomingCall();

  void dismissDialog();

  void showSettings();

  void showRingtone();

  void endCall2();

  void setVolume(int volume);

  /**
   * The caller supplies the WebViewClient, so page-loading events for this URL go to code the
   * caller chooses.
   */
  void loadUrl(String url, WebViewClient webViewClient);

  void hideKeyboard();

  /** Whether the view is on screen, so that the presenter may update it. */
  boolean isActive();
}
