package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/** Handles theme overlay resolution and wrapping for Material-family components. */
public class MaterialThemeUtils {
  /**
   * Index 0 is android:theme and index 1 is the app theme. The getResourceId indices below depend
   * on this order.
   */
  public static final int[] THEME_ATTRS = new int[] {android.R.attr.theme, R.attr.theme};
  public static final int[] MATERIAL_OVERLAY_ATTR = new int[] {R.attr.materialThemeOverlay};

  /**
   * Sources theme resource id with an attribute and returns the found resource id. Used to find a
   * theme resource ID which is specified on a View xml layout with an attribute.
   *
   * @param context The Context to request a theme from.
   * @param attrs An attribute set containing attribute content from the layout parser.
   * @return the android:theme resource ID, or the app theme resource ID if android:theme is not
   *     set, or 0 if neither is set
   */
  public static int resolveThemeOverlay(Context context, AttributeSet attrs) {
    TypedArray themeArray = context.obtainStyledAttributes(attrs, THEME_ATTRS);

    // 0 means the attribute is unset. android:theme wins when both are set, e.g. (5, 7) returns 5
    // and (0, 7) returns 7.
    int overlayResId = themeArray.getResourceId(0, 0);
    int overlayResId2 = themeArray.getResourceId(1, 0);
    // The values are read before recycle. The array must not be touched afterwards.
    themeArray.recycle();

    return overlayResId == 0 ? overlayResId2 : overlayResId;
  }

  /**
   * Resolves materialThemeOverlay attribute
   *
   * @param context Context to resolve materialThemeOverlay attribute from
   * @param attrs An attribute set containing attribute content from the layout parser.
   * @param defStyleAttr An attribute in the current theme that contains a reference to a style
   *     resource that supplies default values for the view. Can be 0 to not look for defaults.
   * @param defStyleRes A resource identifier of a style resource that supplies default values for
   *     the view, used only if defStyleAttr is 0 or can not be found in the theme. Can be 0 to not
   *     look for defaults.
   * @return the theme overlay attribute value
   */
  public static int resolveOverlayAttr(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    TypedArray overlayArray =
        context.obtainStyledAttributes(attrs, MATERIAL_OVERLAY_ATTR, defStyleAttr, defStyleRes);
    // Returns 0 when no materialThemeOverlay is found in attrs, the default style attribute or the
    // default style.
    int value = overlayArray.getResourceId(0, 0);
    overlayArray.recycle();
    return value;
  }

  /**
   * Wraps the context in a ContextThemeWrapper with the materialThemeOverlay and the android:theme
   * on top of it. Returns the context unchanged if there is no overlay or the context already uses
   * it.
   *
   * @param context The context from a View inflation.
   * @param attrs The attributes passed through view inflation.
   * @param defStyleAttr An attribute in the current theme that contains a reference to a style
   *     resource that supplies default values for the view. Can be 0 to not look for defaults.
   * @param defStyleRes A resource identifier of a style resource that supplies default values for
   *     the view, used only if defStyleAttr is 0 or can not be found in the theme. Can be 0 to not
   *     look for defaults.
   */
  public static Context wrapWithOverlay(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    int overlayResId = resolveOverlayAttr(context, attrs, defStyleAttr, defStyleRes);
    // Avoids stacking the same overlay again when a context that is already wrapped is passed back
    // in.
    boolean isAlreadyWrapped =
        context instanceof ContextThemeWrapper
            && ((ContextThemeWrapper) context).getThemeResId() == overlayResId;
    if (!(overlayResId == 0 || isAlreadyWrapped)) {

      // Wrap the context to inflate the themeOverlay
      Context wrappedContext = new ContextThemeWrapper(context, overlayResId);

      // Resolved from the original context and attrs. applyStyle with force=true lets the view's
      // own theme override overlay values.
      int themeResId = resolveThemeOverlay(context, attrs);
      // Re-apply the view's own theme on top of the overlay
      if (!(themeResId == 0)) {
        wrappedContext.getTheme().applyStyle(themeResId, true);
      }

      // Return the decorated context
      return wrappedContext;
    }

    return context;
  }
}
