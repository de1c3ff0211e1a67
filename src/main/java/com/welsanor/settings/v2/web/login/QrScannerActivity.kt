/*
 * Scans QR codes with a ZXing camera view and passes the decoded text to QRWebLoginViewModel for
 * web login. The camera runs from onResume to onPause, and each decoded result arrives in
 * handleResult. Empty text shows the error dialog at once, and any other text starts the login.
 * onCreate observes the view model: a true loginSuccess returns RESULT_OK with "success" under
 * EXTRA_DATA, and a non-empty error message shows the same dialog. That dialog's buttons either
 * restart scanning or finish with RESULT_CANCELED.
 */
package com.welsanor.settings.v2.web.login

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.Result
import welsanor.com.root.R
import me.dm7.barcodescanner.zxing.ZXingScannerView
import unnamed.DeviceFeatures
import unnamed.Logger2

class QrScannerActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {

    private lateinit var scannerView: ZXingScannerView
    /**
     * The factory passes the application rather than the activity. ViewModelProvider keeps one
     * instance per activity across configuration changes, so its LiveData values outlive a
     * rotation.
     */
    private val webLoginViewModel: QRWebLoginViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                QRWebLoginViewModel(application) as T
        }).get(QRWebLoginViewModel::class.java)
    }

    override fun handleResult(rawResult: Result?) {
        Logger2.debug("QR Scan Result : $rawResult")

        val qrData: String? = rawResult?.text
        // This covers both a null Result and a result with no text, and smart casting makes qrData
        // non-null in the else branch.
        if (qrData.isNullOrEmpty()) {
            showErrorDialog()
        } else webLoginViewModel.webLogin(qrData)
    }

    private fun showErrorDialog() {
        val dialog = Dialog(this, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.web_login_error_dialog)
        // Touches outside do not close the dialog, so the user must pick continue or cancel.
        dialog.setCanceledOnTouchOutside(false)
        val imgContinue = dialog.findViewById<View>(R.id.txtContinue) as TextView
        val imgCancel = dialog.findViewById<View>(R.id.txtCancel) as TextView

        imgContinue.setOnClickListener {
            dialog.dismiss()
            resumeScanning()
        }
        imgCancel.setOnClickListener {
            dialog.dismiss()
            finishWithCancel()
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Restarts the camera with this activity registered again as the handler, so the next scan
     * reaches handleResult.
     */
    private fun resumeScanning() {
        scannerView.stopCamera()
        scannerView.setResultHandler(this)
        scannerView.startCamera()
    }

    /**
     * The caller gets an explicit RESULT_CANCELED, the same as with the dialog's cancel button.
     */
    override fun onBackPressed() {
        finishWithCancel()
    }

    private fun finishWithCancel() {
        this.setResult(RESULT_CANCELED)
        this@QrScannerActivity.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        scannerView = findViewById(R.id.zxScannerView)

        // The initial false does nothing, so only an approved login finishes the activity.
        webLoginViewModel.loginSuccess.observe(this) {
            if (it) {
                val intent = Intent()
                intent.putExtra(EXTRA_DATA, "success")
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        // A re-created activity gets the last stored message on observing, so a pending error
        // shows the dialog again.
        webLoginViewModel.xErrorMessage.observe(this) {
            if (!it.isNullOrEmpty())
                showErrorDialog()
        }

        if (DeviceFeatures.shouldShowFooter(this)){
            val tvFooter = findViewById<View>(R.id.tvFooter)
            tvFooter.visibility = View.VISIBLE
        }

    }

    override fun onPause() {
        super.onPause()
        scannerView.stopCamera()
    }

    /**
     * Also runs right after onCreate, which starts scanning when the screen first appears.
     */
    override fun onResume() {
        super.onResume()
        scannerView.setResultHandler(this)
        scannerView.startCamera()
    }

    companion object {
        var REQUEST_CODE: Int = 99
        var EXTRA_DATA: String = "com.welsanor.settings.v2.web.login.QrScannerActivity.DATA"
    }

    @get:LayoutRes
    protected val layoutId: Int
        get() = R.layout.web_login_scanner_activity

}
