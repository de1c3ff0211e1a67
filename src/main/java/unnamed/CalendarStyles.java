/*
 * Loads the text styles a Material calendar uses for days (normal, invalid, selected, today) and
 * years (normal, selected, today) from the theme's calendar style. It also builds a Paint set to
 * the range fill color. The constructor resolves the style once, reads every attribute from one
 * TypedArray and then recycles it.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;

import com.google.android.material.R$attr;
import com.google.android.material.R$styleable;
import com.google.android.material.datepicker.MaterialCalendar;

public final class CalendarStyles {
    public final CalendarTextStyle dayStyle;
    public final CalendarTextStyle dayInvalidStyle;
    public final CalendarTextStyle daySelectedStyle;
    public final CalendarTextStyle dayTodayStyle;
    public final CalendarTextStyle yearStyle;
    public final CalendarTextStyle yearSelectedStyle;
    public final CalendarTextStyle yearTodayStyle;
    public final Paint paint;

    public CalendarStyles(Context context) {
        // An attribute missing from the resolved style reads as resource id 0, and that 0 is what
        // CalendarTextStyle.create receives.
        TypedArray array = context.obtainStyledAttributes(eo2.d(context, R$attr.materialCalendarStyle, MaterialCalendar.class.getCanonicalName()), R$styleable.MaterialCalendar);
        this.dayStyle = CalendarTextStyle.create(context, array.getResourceId(R$styleable.MaterialCalendar_dayStyle, 0));
        this.dayInvalidStyle = CalendarTextStyle.create(context, array.getResourceId(R$styleable.MaterialCalendar_dayInvalidStyle, 0));
        this.daySelectedStyle = CalendarTextStyle.create(context, array.getResourceId(R$styleable.MaterialCalendar_daySelectedStyle, 0));
        this.dayTodayStyle = CalendarTextStyle.create(context, array.getResourceId(R$styleable.MaterialCalendar_dayTodayStyle, 0));
        ColorStateList rangeFillColor = ColorStates.getColorStateList(context, array, R$styleable.MaterialCalendar_rangeFillColor);
        this.yearStyle = CalendarTextStyle.create(context, array.getResourceId(R$styleable.MaterialCalendar_yearStyle, 0));
        this.yearSelectedStyle = CalendarTextStyle.create(context, array.getResourceId(R$styleable.MaterialCalendar_yearSelectedStyle, 0));
        this.yearTodayStyle = CalendarTextStyle.create(context, array.getResourceId(R$styleable.MaterialCalendar_yearTodayStyle, 0));
        this.paint = new Paint();
        // Only the default color of the fill state list is used; its state-specific colors are
        // ignored.
        this.paint.setColor(rangeFillColor.getDefaultColor());
        // Recycled last, because the TypedArray must not be read after recycle.
        array.recycle();
    }
}
