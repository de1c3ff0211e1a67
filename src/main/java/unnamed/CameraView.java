package unnamed;

import android.app.Activity;
import android.view.TextureView;

import com.welsanor.imagechooser.camera.CameraContract;

/**
 * The screen a camera controller shows its preview on: it hands the controller the texture to draw
 * into and the activity whose display rotation the preview and pictures follow.
 */
public interface CameraView {

    void setPresenter(CameraContract.Presenter presenter);

    TextureView getTextureView();

    Activity getActivity();
}
