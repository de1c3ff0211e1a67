/*
 * Screen that gets a QR code either from the live camera, whose ZXingScannerView calls
 * handleResult, or from an image the user picks, which is decoded with QRCodeReader and passed to
 * the same handleResult. A non-empty decoded text is returned to the caller as RESULT_OK with the
 * text under extraDataKey. Empty or missing text opens a dialog whose Close button finishes with
 * RESULT_CANCELED and whose Try again button restarts the camera. onResume starts the camera and
 * onPause stops it, so scannerView must be bound in onCreate before either runs.
 */
package com.welsanor.frsiplibrary.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welsanor.frsiplibrary.R;

import java.io.IOException;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import com.google.zxing.BinaryBitmap;
import kotlin.jvm.internal.DefaultConstructorMarker;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.zxing.common.HybridBinarizer;
import kotlin.jvm.internal.Intrinsics;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import com.google.zxing.Result;

public class RootQrcodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

	/**
	 * Holder whose two getters back the static getRequestCode and getExtraDataKey.
	 */
	public static final Companion companion = new Companion(null);

	/**
	 * Code 99 for callers that start this screen for a result; the shown code only hands it out
	 * through the getters.
	 */
	public static int requestCode = 99;

	/**
	 * Intent extra key under which handleResult stores the decoded text.
	 */
	public static String extraDataKey = "com.welsanor.frsiplibrary.login.RootQrcodeScannerActivity.DATA";

	/**
	 * Bound in onCreate; each lifecycle method throws UninitializedPropertyAccessException if it
	 * runs while this is still null.
	 */
	public ZXingScannerView scannerView;

	public static final class Companion {

		public Companion() {
		}

		public Companion(DefaultConstructorMarker defaultConstructorMarker) {
			this();
		}

		public final int getRequestCode() {
			return RootQrcodeScannerActivity.requestCode;
		}

		public final String getExtraDataKey() {
			return RootQrcodeScannerActivity.extraDataKey;
		}
	}

	public static final String getExtraDataKey() {
		return companion.getExtraDataKey();
	}

	public static final int getRequestCode() {
		return companion.getRequestCode();
	}

	/**
	 * Called from onCreate because AndroidX requires registerForActivityResult to be called before
	 * the activity reaches STARTED; registering later throws.
	 */
	public final void setupImportButton() {
		View findViewById = findViewById(R.id.btnImportQrImage);
		Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
		Button button = (Button) findViewById;
		ActivityResultLauncher<String> registerForActivityResult = registerForActivityResult(new ActivityResultContracts.GetContent(), createImagePickerCallback());
		Intrinsics.checkNotNullExpressionValue(registerForActivityResult, "registerForActivityResult(...)");
		// Opens the system content picker filtered to any image MIME type.
		button.setOnClickListener((v) -> registerForActivityResult.launch("image/*"));
	}

	public final ActivityResultCallback<Uri> createImagePickerCallback() {
		// A null uri means the picker returned nothing, and only a toast is shown. Any failure
		// while loading or decoding, including an image with no QR code in it, is caught, logged,
		// and shown as the same toast, and the screen stays open.
		return uri -> {
			if (uri != null) {
				try {
					BinaryBitmap binaryBitmap = toBinaryBitmap(loadBitmap(uri));
					Result result = new QRCodeReader().decode(binaryBitmap);
					handleResult(result);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.qr_code_scan_error, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, R.string.qr_code_scan_error, Toast.LENGTH_SHORT).show();
			}
		};
	}

	public final BinaryBitmap toBinaryBitmap(Bitmap bitmap) {
		// Holds one ARGB int per pixel, so a 1080 by 1920 image needs 2,073,600 ints; the stride
		// passed to getPixels is the width, so the rows are packed with no gaps.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// RGBLuminanceSource turns the ARGB pixels into luminance, and HybridBinarizer turns that
		// into the black-and-white matrix QRCodeReader scans.
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new BinaryBitmap(new HybridBinarizer(source));
	}

	public final Bitmap loadBitmap(Uri uri) throws IOException {
		Bitmap bitmap;
		// API 29 and later use ImageDecoder, which may allocate a hardware bitmap; the copy makes
		// a mutable software bitmap in RGBA_F16 that getPixels in toBinaryBitmap can read.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), uri);
			bitmap = ImageDecoder.decodeBitmap(source).copy(Bitmap.Config.RGBA_F16, true);
		} else {
			// Older versions use the MediaStore call, which returns a software bitmap directly.
			bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
		}
		return bitmap;
	}

	/**
	 * Public and not final, so a subclass can supply another layout; that layout must still
	 * contain zxScannerView and btnImportQrImage, or onCreate fails its null checks.
	 */
	public int getLayoutId() {
		return R.layout.activity_qrcode_scanner;
	}

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(getLayoutId());
		View findViewById = findViewById(R.id.zxScannerView);
		Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
		this.scannerView = (ZXingScannerView) findViewById;
		setupImportButton();
	}

	@Override
	public void handleResult(Result result) {
		// Runs for both camera and picked-image results; a null result and an empty string both
		// lead to the error dialog.
		String text = result != null ? result.getText() : null;
		if (text == null || text.length() == 0) {
			showErrorDialog();
		} else {
			Intent intent = new Intent();
			intent.putExtra(extraDataKey, text);
			// The result is set before finish so the caller receives the text together with
			// RESULT_OK.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Releases the camera whenever the screen leaves the foreground; onResume starts it again.
	 */
	public void onPause() {
		super.onPause();
		ZXingScannerView zXingScannerView = null;
		ZXingScannerView zXingScannerView2 = this.scannerView;
		if (zXingScannerView2 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("scannerView");
		} else {
			zXingScannerView = zXingScannerView2;
		}
		zXingScannerView.stopCamera();
	}

	/**
	 * The handler is set before startCamera so that decoded frames are delivered back to this
	 * activity.
	 */
	public void onResume() {
		super.onResume();
		ZXingScannerView zXingScannerView = null;
		ZXingScannerView zXingScannerView2 = this.scannerView;
		if (zXingScannerView2 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("scannerView");
			zXingScannerView2 = null;
		}
		zXingScannerView2.setResultHandler(this);
		ZXingScannerView zXingScannerView3 = this.scannerView;
		if (zXingScannerView3 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("scannerView");
		} else {
			zXingScannerView = zXingScannerView3;
		}
		zXingScannerView.startCamera();
	}

	/**
	 * Stops the camera, sets the handler again and starts the camera again, the same order
	 * onResume uses; the dialog's Try again button calls it.
	 */
	public final void resumeScanner() {
		ZXingScannerView zXingScannerView = this.scannerView;
		ZXingScannerView zXingScannerView2 = null;
		if (zXingScannerView == null) {
			Intrinsics.throwUninitializedPropertyAccessException("scannerView");
			zXingScannerView = null;
		}
		zXingScannerView.stopCamera();
		ZXingScannerView zXingScannerView3 = this.scannerView;
		if (zXingScannerView3 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("scannerView");
			zXingScannerView3 = null;
		}
		zXingScannerView3.setResultHandler(this);
		ZXingScannerView zXingScannerView4 = this.scannerView;
		if (zXingScannerView4 == null) {
			Intrinsics.throwUninitializedPropertyAccessException("scannerView");
		} else {
			zXingScannerView2 = zXingScannerView4;
		}
		zXingScannerView2.startCamera();
	}

	/**
	 * The title and button labels are fixed English strings; only the message comes from
	 * resources.
	 */
	public final void showErrorDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Error");
		b.setMessage(getResources().getString(R.string.qr_code_scan_error));
		b.setNegativeButton("Close", (dialog, which) -> {
            dialog.dismiss();
            finishWithCancel();
        });
		b.setPositiveButton("Try again", (dialog, which) -> {
            dialog.dismiss();
            resumeScanner();
        });
		b.show();
	}

	/**
	 * Back always ends with RESULT_CANCELED and no intent, the same outcome as the dialog's Close
	 * button.
	 */
	public void onBackPressed() {
		finishWithCancel();
	}

    public final void finishWithCancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
