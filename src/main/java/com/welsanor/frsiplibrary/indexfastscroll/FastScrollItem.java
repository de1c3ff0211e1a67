/*
 * Two value types a fast-scroll index can show: Text wraps a string and Icon wraps an int resource
 * id. Each final subclass compares equal only to an instance of the same subclass with the same
 * payload, and its hash code comes from that payload alone, so equal items hash alike in sets and
 * diffs.
 */
package com.welsanor.frsiplibrary.indexfastscroll;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class FastScrollItem {

    public FastScrollItem() {
    }

    /**
     * Takes the Kotlin marker and only delegates to the no-argument constructor; Text passes null
     * for it.
     */
    public FastScrollItem(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    public static final class Text extends FastScrollItem {

        public final String text;

        public Text(String text) {
            super(null);
            this.text = text;
        }

        public final String getText() {
            return this.text;
        }

        public String toString() {
            return "Text(text=" + this.text + ")";
        }

        public int hashCode() {
            // Hashes the string itself, so a null text throws NullPointerException here, while
            // equals, through Intrinsics.areEqual, treats two null texts as equal.
            return this.text.hashCode();
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Text)) {
                return false;
            }
            Text text = (Text)obj;
            if (!Intrinsics.areEqual(this.text, text.text)) {
                return false;
            }
            return true;
        }
    }

    public static final class Icon extends FastScrollItem {

        /**
         * Icon declares no constructor, so iconRes is 0 until a caller sets this public field;
         * equals and hashCode read its value at call time.
         */
        public int iconRes;

        public final int getIconRes() {
            return this.iconRes;
        }

        public int hashCode() {
            // The resource id itself is the hash, so two Icons with id 7 both hash to 7.
            return this.iconRes;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Icon)) {
                return false;
            }
            Icon icon = (Icon) obj;
            if (this.iconRes != icon.iconRes) {
                return false;
            }
            return true;
        }

        public String toString() {
            return "Icon(iconRes=" + this.iconRes + ")";
        }
    }
}
