/*
 * Shows the QR login entry screen, which has a scan image, a saved-profiles button and a manual
 * sign-in button. All actions go to the hosting activity, cast to RootLoginActivity, so that must
 * be the host. Tapping the scan image asks for camera permission, and ScanCallback starts the
 * login flow 500 ms after a grant. The profile button is hidden when the database holds no
 * profiles. Subclasses can swap the layout through getLayoutId, which onCreateView inflates.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.welsanor.frsiplibrary.profile.DatabaseHandler
import welsanor.com.root.R
import org.linphone.setup.RootLoginActivity

open class QrLoginFragment : Fragment() {

    lateinit var imageScan: ImageView
    open lateinit var buttonProfile: Button
    open lateinit var buttonSignInManually: Button

    companion object {
        /**
         * Request code passed with the profile activity launch so the host can recognise its
         * result.
         */
        const val REQUEST_CODE = 6904
    }

    class ScanCallback(private val fragment: QrLoginFragment) : PermissionRequester.Callback {
        /**
         * Reads fragment.activity only when the delayed task runs, 500 ms after the grant. A
         * denial does nothing.
         */
        override fun onPermissionGranted() {
            Handler().postDelayed({ (fragment.activity as RootLoginActivity).startLoginFlow() }, 500)
        }

        override fun onPermissionDenied() {

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageScan = view.findViewById(R.id.ivScan)
        // The name pairs this image with the shared-element transition started by
        // startScanTransition.
        ViewCompat.setTransitionName(imageScan, "scan")
        imageScan.setOnClickListener {
            (activity as RootLoginActivity).requestCameraPermission(ScanCallback(this))
        }

        buttonProfile = view.findViewById(R.id.btnProfile)
        val currentContext = context
        // With no context the button stays visible, and it is hidden only when the profile list
        // size is 0.
        buttonProfile.visibility = if (currentContext != null &&
                DatabaseHandler.getInstance(currentContext).getAllProfiles().size == 0)
            View.GONE
        else
            View.VISIBLE


        buttonProfile.setOnClickListener {
            val view = activity
            val intent = Intent(view, (activity as RootLoginActivity).getProfileActivityClass())
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity?.startActivityForResult(intent, REQUEST_CODE)
            activity?.overridePendingTransition(R.anim.slide_in_up, 0)

            // Also starts the login flow 500 ms after the profile screen opens and marks the
            // permission as pending. The manual sign-in button clears that mark.
            Handler().postDelayed({ (activity as RootLoginActivity).startLoginFlow()
                (activity as RootLoginActivity).setPermissionPending(true) }, 500)
        }

        buttonSignInManually = view.findViewById(R.id.btnSignInManually)
        buttonSignInManually.setOnClickListener {
            (activity as RootLoginActivity).startScanTransition(imageScan, this)
            (activity as RootLoginActivity).setPermissionPending(false)
        }
    }

    /**
     * Open so subclasses can supply another layout, which must still contain ivScan, btnProfile
     * and btnSignInManually for onViewCreated.
     */
    open fun getLayoutId(): Int {
        return R.layout.layout_fragment_qrcode_login
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }
}
