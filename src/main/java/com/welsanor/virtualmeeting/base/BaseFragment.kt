package com.welsanor.virtualmeeting.base

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

abstract class BaseFragment : Fragment(), CoroutineScope, FormattedStringProvider, Lifecycled {

    open val TAG: String = this::class.java.simpleName

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    val job: Job by lazy { SupervisorJob() }

    private val ioContext: CoroutineContext by lazy { job + Dispatchers.IO }

    /**
     * Returns the host [FragmentActivity] and throws if the fragment is not attached to one
     */
    fun requireFragmentActivity(): FragmentActivity = requireActivity()

    fun requireAppContext(): Context = requireContext()

    /**
     * Null when detached or when the host is not an AppCompatActivity.
     */
    val supportActionBar: ActionBar? get() = (activity as? AppCompatActivity)?.supportActionBar

    /**
     * Throws if detached; returns null without installing the toolbar if the host is not an
     * AppCompatActivity.
     */
    fun setupToolbar(toolbar: Toolbar): ActionBar? {
        val activity = requireFragmentActivity()
        return if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar
        } else null
    }

    override fun getStringFormatted(@StringRes resId: Int, vararg formatArgs: Any): String {
        return getString(resId, *formatArgs)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels only the children of the job, so work stops when the view is gone and this scope
        // can take new work when the view is recreated.
        job.cancelChildren()
    }
}
