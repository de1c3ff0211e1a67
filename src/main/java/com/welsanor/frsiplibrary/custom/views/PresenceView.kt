package com.welsanor.frsiplibrary.custom.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.welsanor.frsiplibrary.R
import com.welsanor.frsiplibrary.presence.State

/**
 * Compound view with a start icon, an end icon and a status text, set up from XML attributes and
 * then driven by setStatus.
 */
class PresenceView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    init {
        // Inflation must run before the findViewById properties below, since Kotlin runs
        // initializers in declaration order; otherwise those lookups would come back null and
        // fail.
        View.inflate(context, R.layout.presence_view, this)
    }

    private val statusIconStart: ImageView = findViewById(R.id.status_icon_start)
    private val statusIconEnd: ImageView = findViewById(R.id.status_icon_end)
    private val statusText: TextView = findViewById(R.id.tv_status)
    /**
     * Holds the raw code last passed to setStatus, not the State that code resolved to. It is 0
     * until the first call.
     */
    var savedState: Int = 0
        private set

    /**
     *  Text color of the contact status, taken from android:textColor.
     */
    var textColor: Int = Color.BLACK
    /**
     *  Text size of the contact status in pixels, taken from android:textSize.
     */
    var textSize: Float = 12f

    /**
     *  Whether to display the short version of the status: the short line icon and no status text.
     */
    var shortView: Boolean = false

    init {
        val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.PresenceView)
        statusIconStart.setImageDrawable(styledAttrs.getDrawable(R.styleable.PresenceView_icon_start))
        statusIconEnd.setImageDrawable(styledAttrs.getDrawable(R.styleable.PresenceView_icon_end))
        statusText.text = styledAttrs.getString(R.styleable.PresenceView_status)
        textColor = styledAttrs.getColor(R.styleable.PresenceView_android_textColor, Color.BLACK)
        // The default of 12 is in pixels, not sp, because getDimensionPixelSize returns the
        // default unchanged.
        textSize = styledAttrs.getDimensionPixelSize(R.styleable.PresenceView_android_textSize, 12).toFloat()
        shortView = styledAttrs.getBoolean(R.styleable.PresenceView_short_view, false)

        // setup View
        statusText.setTextColor(textColor)
        // A size of 0 or less keeps the text size from the layout.
        if (textSize > 0) {
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        // Recycled only after the last read. Assigning textColor or textSize later does not
        // restyle the text, because only this block applies them.
        styledAttrs.recycle()
    }

    /**
     * Finds the image for the translated status. Otherwise falls back to the state number.
     */
    fun resolveImageResource(state: Int, status: String): Int {
        // The status is localized first, then compared case-insensitively with each State's
        // translated status. The first match wins, and the state code is used only when none
        // matches.
        val localStatus = localizeStatus(status)
        return when {
            localStatus.equals(resources.getString(State.OFF_WORK.status), true) -> State.OFF_WORK.imageResource
            localStatus.equals(resources.getString(State.BREAK.status), true) -> State.BREAK.imageResource
            localStatus.equals(resources.getString(State.MEETING.status), true) -> State.MEETING.imageResource
            localStatus.equals(resources.getString(State.VACATION.status), true) -> State.VACATION.imageResource
            localStatus.equals(resources.getString(State.LONG_BREAK.status), true) -> State.LONG_BREAK.imageResource
            else -> { // fallback for finding image to be only based on the state number.
                return stateFromCode(state).imageResource
            }
        }
    }

    /**
     * Any State whose state equals the code wins. Otherwise 3 maps to OFF_WORK and every other
     * code maps to AVAILABLE, so an unknown code such as 42 shows as available.
     */
    fun stateFromCode(state: Int): State {
        State.values().forEach { aState ->
            if (aState.state == state) {
                return aState
            }
        }
        return when (state) {
            3 -> State.OFF_WORK
            else -> State.AVAILABLE
        }
    }

    /**
     * If the given status is one of our State's identifier resources, return the State's status in the translated form.
     * Otherwise just return the original status, in the case we don't have it translated.
     */
    fun localizeStatus(status: String): String {
        // An exact, case-sensitive match against the identifier strings, checked in State
        // declaration order.
        State.values().forEach { aState ->
            if (resources.getString(aState.identifier) == status) {
                return resources.getString(aState.status)
            }
        }
        return status
    }

    /**
     * Animate changes from the starting status icon to the ending status icon.
     */
    fun animateStatusChange() {
        val startFading = AnimationUtils.loadAnimation(context, R.anim.status_fadeout)
        val endFading = AnimationUtils.loadAnimation(context, R.anim.status_fadein)
        statusIconStart.startAnimation(startFading)

        // The end icon is made visible before its fade-in starts. The start icon becomes GONE only
        // once its fade-out ends.
        statusIconEnd.visibility = View.VISIBLE
        statusIconEnd.startAnimation(endFading)

        startFading.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                statusIconStart.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}
        })
    }

    /**
     * Change the presence of this {@link PresenceView} to match the given state.
     * @param state the state to set ({@see State})
     * @param status the status to show
     * @param animate whether to animate the transition in status
     * @param hideText whether to hide the status text
     */
    @JvmOverloads
    fun setStatus(state: Int, status: String = "", animate: Boolean = false, hideText: Boolean = false) {
        // Always passes iconOnly as false.
        setStatus(state, status, animate, false, hideText)
    }

    /**
     * Change only the status icon of this {@link PresenceView} to match the given state.
     * @param hideText whether to hide the status text
     */
    @JvmOverloads
    fun setStatusIconOnly(state: Int, status: String = "", hideText: Boolean = false) {
        // animate is always false here, so the icon switches without a transition.
        setStatus(state, status, false, true, hideText)
    }

    fun setStatus(
            state: Int,
            status: String,
            animate: Boolean = false,
            iconOnly: Boolean = false,
            hideText: Boolean = false
    ) {
        val presence = stateFromCode(state)
        // Saved before any view update, as given, even when the code is unknown.
        savedState = state

        if (shortView) {
            statusIconStart.setImageResource(presence.shortLineResource)
        }else {
            statusIconStart.setImageResource(presence.lineResource)
        }

        // The literal text "null" is treated the same as an empty status.
        if (status.isEmpty() || status.contentEquals("null")) {
            statusIconEnd.setImageResource(presence.imageResource)
        } else {
            // When a status is given, any state code not listed here leaves the end icon as it
            // was.
            when (presence.state) {
                State.BREAK.state -> {
                    statusIconEnd.setImageResource(resolveImageResource(state, status))
                }
                State.AVAILABLE.state -> {
                    statusIconEnd.setImageResource(presence.imageResource)
                }
                State.OFFLINE.state -> {
                    statusIconEnd.setImageResource(presence.imageResource)
                }
                State.OFF_WORK.state -> {
                    statusIconEnd.setImageResource(resolveImageResource(state, status))
                }
                State.LONG_BREAK.state -> {
                    statusIconEnd.setImageResource(resolveImageResource(state, status))
                }
            }

        }

        // Checks the raw code. A custom status text is shown only for the BREAK and LONG_BREAK
        // codes, and every other code shows the State's own status string.
        if (status != "" && !status.contentEquals("null") &&
                (state == State.BREAK.state || state == State.LONG_BREAK.state)) {
            statusText.text = localizeStatus(status)
        } else {
            statusText.text = resources.getString(presence.status)
        }

        // The text is only ever hidden here. A later call with hideText false does not show it
        // again.
        if (hideText || shortView) {
            statusText.visibility = View.GONE
        }

        // iconOnly takes priority over animate.
        if (iconOnly) {
            statusIconStart.visibility = View.GONE
            statusIconEnd.visibility = View.VISIBLE
        } else if (animate) {
            animateStatusChange()
        }
    }
}
