/*
 * Drives the end icon of a text input whose field is an AutoCompleteTextView, so the icon opens
 * and closes the dropdown list. Icon clicks, touches on the field, dismissals and accessibility
 * events all go through toggleDropdown. A 300 ms touch window stops a dismissal and the click that
 * caused it from reopening the list. Each change in popup state fades the icon out, refreshes it
 * while it is invisible, and fades it back in. setUp must run before the field is attached,
 * because it creates the animators and the accessibility manager that later calls use.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.R;

public class ExposedDropdownMenuEndIconDelegate extends EndIconBehavior {
	public static final boolean IS_NEW_STYLE;

	static {
		// Fixed to true, so the fading setPopupShowing path, the dismiss listener and the new
		// drawable are the ones that run.
		IS_NEW_STYLE = true;
	}

	/**
	 * Created once per instance, so the getters always return the same listener objects.
	 */
	public final View.OnFocusChangeListener focusChangeListener = ExposedDropdownMenuEndIconDelegate.this::onFocusChanged;

	public final View.OnClickListener clickListener = view -> ExposedDropdownMenuEndIconDelegate.this.onEndIconClick(view);

	public final AccessibilityManagerHelper.TouchExplorationStateChangeListener endIconChangeListener = ExposedDropdownMenuEndIconDelegate.this::onEndIconChanged;

	public final TimeInterpolator interpolator;

	public final int fadeInDuration;

	public final int fadeOutDuration;

	public AutoCompleteTextView autoCompleteTextView;

	public ValueAnimator fadeOutAnimator;

	public ValueAnimator fadeInAnimator;

	public boolean isFocused;

	public boolean dropdownTouched = false;

	/**
	 * Starts at Long.MAX_VALUE, so the elapsed time is negative and the window counts as expired
	 * until the first touch.
	 */
	public long lastTouchTime = Long.MAX_VALUE;

	public AccessibilityManager accessibilityManager;

	public boolean isPopupShowing;

	public ExposedDropdownMenuEndIconDelegate(com.google.android.material.textfield.a textInputLayout) {
		super(textInputLayout);
		// Both durations read the same theme attribute, with fallbacks of 67 ms for fade-in and 50
		// ms for fade-out.
		fadeInDuration = MotionThemeResolver.resolveThemeDuration(textInputLayout.getContext(), R.attr.motionDurationShort3, 67);
		fadeOutDuration = MotionThemeResolver.resolveThemeDuration(textInputLayout.getContext(), R.attr.motionDurationShort3, 50);
		interpolator = MotionThemeResolver.resolveThemeInterpolator(
				textInputLayout.getContext(),
				R.attr.motionEasingLinearInterpolator,
				MaterialInterpolators.LINEAR_INTERPOLATOR);
	}

	public static AutoCompleteTextView castToAutoComplete(EditText editText) {
		if (editText instanceof AutoCompleteTextView) {
			return (AutoCompleteTextView) editText;
		}
		throw new RuntimeException(
				"EditText needs to be an AutoCompleteTextView if an Exposed Dropdown Menu is being used.");
	}

	/**
	 * Fade-out finishes first, then the icon state is refreshed and fade-in starts, so the icon
	 * changes while it is invisible.
	 */
	private void setupAnimators() {
		fadeInAnimator = createAnimator(fadeInDuration, 0, 1);
		fadeOutAnimator = createAnimator(fadeOutDuration, 1, 0);
		fadeOutAnimator.addListener(
				new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animator) {
						refreshIconState();
						fadeInAnimator.start();
					}
				});
	}

	private void onEndIconClick(View icon) {
		toggleDropdown();
	}

	private void onFocusChanged(View view, boolean hasFocus) {
		isFocused = hasFocus;
		refreshIconState();
		if (!hasFocus) {
			// Losing focus closes the popup state and clears the touch flag, so the next click is
			// not swallowed.
			setPopupShowing(false);
			dropdownTouched = false;
		}
	}

	public final ValueAnimator createAnimator(int duration, float... values) {
		ValueAnimator animator = ValueAnimator.ofFloat(values);
		animator.setInterpolator(interpolator);
		animator.setDuration(duration);
		animator.addUpdateListener(animator2 -> ExposedDropdownMenuEndIconDelegate.this.updateAlpha(animator2));
		return animator;
	}

	/**
	 * Expired means more than 300 ms have passed, or the elapsed time is negative. Example: a
	 * touch at 1,000 ms checked at 1,200 ms gives 200, which is not expired.
	 */
	public final boolean isTouchWindowExpired() {
		long elapsed = System.currentTimeMillis() - lastTouchTime;
		return elapsed < 0 || elapsed > 300;
	}

	/**
	 * Syncs the stored state with the real popup. It is called through post after a text change so
	 * it reads the state after the view has handled that change.
	 */
	public final void updatePopupState() {
		boolean popupShowing = autoCompleteTextView.isPopupShowing();
		setPopupShowing(popupShowing);
		dropdownTouched = popupShowing;
	}

	public final void updateAlpha(ValueAnimator animator) {
		float floatValue = (Float) animator.getAnimatedValue();
		endIconView.setAlpha(floatValue);
	}

	public final void onEndIconChanged(boolean z) {
		AutoCompleteTextView h = autoCompleteTextView;
		if (h == null || EditTextUtils.isEditable(h)) {
			return;
		}
		// Applies only to a field that is not editable: touch exploration on gives importance 2,
		// off gives 1.
		ViewElevationHelper.setImportantForAccessibility(endIconView, z ? 2 : 1);
	}

	/**
	 * Returns false so the field still handles the touch itself.
	 */
	public final boolean onDropdownTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isTouchWindowExpired()) {
				dropdownTouched = false;
			}
			toggleDropdown();
			recordTouch();
		}
		return false;
	}

	/**
	 * Recording the touch means an icon click that caused this dismissal, if it lands within 300
	 * ms, is swallowed by toggleDropdown instead of reopening the list.
	 */
	public final void onDropdownDismiss() {
		recordTouch();
		setPopupShowing(false);
	}

	/**
	 * Only a real change starts the fade sequence. The animators must already exist, which setUp
	 * makes sure of.
	 */
	public final void setPopupShowing(boolean showing) {
		if (isPopupShowing != showing) {
			isPopupShowing = showing;
			fadeInAnimator.cancel();
			fadeOutAnimator.start();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	public final void setupDropdownListeners() {
		autoCompleteTextView.setOnTouchListener((view, event) -> onDropdownTouch(view, event));
		if (IS_NEW_STYLE) {
			autoCompleteTextView.setOnDismissListener(
					() -> onDropdownDismiss());
		}
		// A threshold of 0 lets the dropdown show even when the field is empty.
		autoCompleteTextView.setThreshold(0);
	}

	/**
	 * If a touch was recorded within the last 300 ms, this call only clears that flag and returns.
	 * Otherwise it flips the popup state and then shows or dismisses the list to match. Example: a
	 * dismissal at t and an icon click at t + 100 leave the list closed.
	 */
	public final void toggleDropdown() {
		if (autoCompleteTextView == null) {
			return;
		}
		if (isTouchWindowExpired()) {
			dropdownTouched = false;
		}
		if (dropdownTouched) {
			dropdownTouched = false;
			return;
		}
		if (IS_NEW_STYLE) {
			setPopupShowing(!isPopupShowing);
		} else {
			isPopupShowing = !isPopupShowing;
			refreshIconState();
		}
		if (isPopupShowing) {
			autoCompleteTextView.requestFocus();
			autoCompleteTextView.showDropDown();
		} else {
			autoCompleteTextView.dismissDropDown();
		}
	}

	public final void recordTouch() {
		dropdownTouched = true;
		lastTouchTime = System.currentTimeMillis();
	}

	@Override
	public void afterEditTextChanged(Editable s) {
		if (accessibilityManager.isTouchExplorationEnabled()
				&& EditTextUtils.isEditable(autoCompleteTextView)
				&& !endIconView.hasFocus()) {
			autoCompleteTextView.dismissDropDown();
		}
		autoCompleteTextView.post(
				() -> ExposedDropdownMenuEndIconDelegate.this.updatePopupState());
	}

	@Override
	public int getIconContentDescriptionResId() {
		return R.string.exposed_dropdown_menu_content_description;
	}

	@Override
	public int getIconDrawableResId() {
		return IS_NEW_STYLE ? R.drawable.mtrl_dropdown_arrow : R.drawable.mtrl_ic_arrow_drop_down;
	}

	@Override
	public View.OnFocusChangeListener getOnEditTextFocusChangeListener() {
		return focusChangeListener;
	}

	@Override
	public View.OnClickListener getOnIconClickListener() {
		return clickListener;
	}

	@Override
	public AccessibilityManagerHelper.TouchExplorationStateChangeListener getTouchExplorationStateChangeListener() {
		return endIconChangeListener;
	}

	@Override
	public boolean isBoxBackgroundModeSupported(int flags) {
		// Any non-zero box background mode is accepted.
		return flags != 0;
	}

	@Override
	public boolean isIconCheckable() {
		return true;
	}

	@Override
	public boolean isIconActivated() {
		return isFocused;
	}

	@Override
	public boolean isIconActivable() {
		return true;
	}

	@Override
	public boolean isIconChecked() {
		return isPopupShowing;
	}

	@Override
	public void onEditTextAttached(EditText editText) {
		// Throws RuntimeException unless the field is an AutoCompleteTextView; the error icon is
		// then removed.
		autoCompleteTextView = castToAutoComplete(editText);
		setupDropdownListeners();
		textInputLayout.setErrorIconDrawable(null);
		if (!EditTextUtils.isEditable(editText)
				&& accessibilityManager.isTouchExplorationEnabled()) {
			ViewElevationHelper.setImportantForAccessibility(endIconView, 2);
		}
		textInputLayout.setEndIconVisible(true);
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoWrapper info) {
		if (!EditTextUtils.isEditable(autoCompleteTextView)) {
			// A non-editable field is reported to accessibility as a Spinner.
			info.setClassName(Spinner.class.getName());
		}
		if (info.isShowingHintText()) {
			info.setHintText(null);
		}
	}

	@SuppressLint("WrongConstant")
	@Override
	public void onPopulateAccessibilityEvent(View v, AccessibilityEvent event) {
		if (accessibilityManager.isEnabled() && !EditTextUtils.isEditable(autoCompleteTextView)) {
			boolean dropdownPopupDirty =
					event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
							&& isPopupShowing
							&& !autoCompleteTextView.isPopupShowing();

			// Event type 1 is TYPE_VIEW_CLICKED. A focus event that finds the stored state showing
			// while the real popup is closed also toggles, which brings the two back in step.
			if (event.getEventType() == 1 || dropdownPopupDirty) {
				toggleDropdown();
				recordTouch();
			}
		}
	}

	@Override
	public void setUp() {
		// Must run before any popup state change or attach, since those use the animators and the
		// accessibility manager.
		setupAnimators();
		accessibilityManager =
				(AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
	}

	@Override
	public boolean shouldTintIconOnError() {
		return true;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void tearDown() {
		// Removes the listeners set in setupDropdownListeners, if a field was ever attached.
		if (autoCompleteTextView != null) {
			autoCompleteTextView.setOnTouchListener(null);
			if (IS_NEW_STYLE) {
				autoCompleteTextView.setOnDismissListener(null);
			}
		}
	}
}
