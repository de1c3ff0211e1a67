/*
 * Gives each string id a stable color per theme. getColor reads the night bit of the context's
 * uiMode and looks the id up in the dark or light static map. On a miss it picks a random palette
 * entry through randomColor and stores it, so later calls return the same value.
 * createGradientDrawable and darkenColor build on getColor, the put methods override entries, and
 * clearCaches drops all assignments.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import androidx.core.graphics.ColorUtils;

public final class ColorCache {

    /**
     * Shared instance; getColor calls randomColor through it.
     */
    public static final ColorCache INSTANCE = new ColorCache();

    //Cache for light mode colors
    public static HashMap<String, Integer> lightColorCache = new HashMap<>();

    //Cache for dark mode colors
    public static HashMap<String, Integer> darkColorCache = new HashMap<>();

    /**
     * Replaces both maps instead of emptying them, so every id gets a fresh random color on its
     * next lookup.
     */
    public static final void clearCaches() {
        lightColorCache = new HashMap<>();
        darkColorCache = new HashMap<>();
    }

    /**
     * Soft and desaturated colors for Dark Mode
     */
    public final List<String> pastelColors() {
        return CollectionsKt.listOf(new String[]{"#EF9A9A", "#F48FB1", "#CE93D8", "#9FA8DA", "#90CAF9", "#80DEEA", "#80CBC4", "#A5D6A7", "#C5E1A5",
                "#E6EE9C", "#FFF59D", "#FFCC80", "#FFAB91", "#BCAAA4", "#B0BEC5"});
    }

    /**
     * Get cached color or generate a new one based on theme
     */
    public final int getColor(Context context, String id) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(id, "id");
        int colorValue;
        // Masks uiMode with the night-mode mask and compares it with night-yes; dark mode takes
        // this branch, which passes true and so draws from the pastel list.
        if ((context.getResources().getConfiguration().uiMode & 0x30) == 0x20) {
            Integer cached = darkColorCache.get(id);
            if (cached == null) {
                // Only a missing entry triggers generation; an id colored once keeps its value
                // until it is overwritten or the caches are cleared.
                cached = INSTANCE.randomColor(true);
                darkColorCache.put(id, cached);
            }
            colorValue = cached.intValue();
        } else {
            Integer cached = lightColorCache.get(id);
            if (cached == null) {
                // Passing false draws from the vivid list.
                cached = INSTANCE.randomColor(false);
                lightColorCache.put(id, cached);
            }
            colorValue = cached.intValue();
        }
        return colorValue;
    }

    /**
     * Create an oval drawable filled with the cached color
     */
    public final GradientDrawable createGradientDrawable(Context context, String id) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(id, "id");
        GradientDrawable drawable;
        // Both branches call getColor, which repeats the theme test itself, so the drawable
        // matches whichever map getColor uses.
        if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            int color = getColor(context, id);
            // A two-stop gradient with the same color on each stop paints a solid fill.
            drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, ArraysKt.toIntArray(new Integer[]{color, color}));
        } else {
            int color = getColor(context, id);
            drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, ArraysKt.toIntArray(new Integer[]{color, color}));
        }
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    /**
     * Generate a random color based on theme
     */
    public final int randomColor(boolean light) {

        // Builds a new Random and a new list on each call. The index is uniform over the chosen
        // list: 0 to 14 for the 15 pastel entries, or 0 to 11 for the 12 vivid ones. parseColor
        // turns the hex string into an opaque ARGB int.
        return Color.parseColor(light ? pastelColors().get(new Random().nextInt(pastelColors().size())) : vividColors().get(new Random().nextInt(vividColors().size())));
    }

    /**
     * Add or update a light mode color
     */
    public final void putLightColor(String id, int color) {
        Intrinsics.checkNotNullParameter(id, "id");
        // Overwrites any generated entry, so later getColor calls outside night mode return this
        // color.
        lightColorCache.put(id, Integer.valueOf(color));
    }

    /**
     * Darken the cached color by lowering its lightness
     */
    public final int darkenColor(Context context, String id) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(id, "id");
        int color = getColor(context, id);
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        // Lightness is a fraction from 0 to 1; for example, 0.6 becomes 0.5.
        hsl[2] -= 0.1f;
        return ColorUtils.HSLToColor(hsl);
    }

    /**
     * Vibrant and saturated colors for Light Mode
     */
    public final List<String> vividColors() {
        return CollectionsKt.listOf(new String[]{"#EF5350", "#EC407A", "#AB47BC","#5C6BC0", "#0277BD", "#00838F", "#00897B", "#388E3C", "#558B2F",
                "#E64A19", "#8D6E63", "#607D8B"});

    }

    /**
     * Add or update a dark mode color
     */
    public final void putDarkColor(String id, int color) {
        Intrinsics.checkNotNullParameter(id, "id");
        // Same as putLightColor, but for the map used in night mode.
        darkColorCache.put(id, Integer.valueOf(color));
    }
}
