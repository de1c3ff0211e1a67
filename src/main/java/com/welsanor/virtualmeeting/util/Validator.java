/*
 * A singleton that checks e-mail and phone strings against Android's Patterns expressions. Both
 * checks return false for null or empty input and otherwise require the whole value to match.
 * ValidateMessageLevel orders message severity as NONE, WARNING, ERROR.
 */
package com.welsanor.virtualmeeting.util;

import android.util.Patterns;

import androidx.annotation.Nullable;

import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

import kotlin.enums.EnumEntries;

public final class Validator {
    public static final Validator INSTANCE = new Validator();

    public enum ValidateMessageLevel {
        NONE,
        WARNING,
        ERROR;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        @NotNull
        public static EnumEntries<ValidateMessageLevel> getEntries() {
            return $ENTRIES;
        }
    }

    public final boolean isValidEmail(@Nullable CharSequence value) {
        return (value == null || value.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(value).matches()) ? false : true;
    }

    public final boolean isValidPhone(@Nullable CharSequence value) {
        return (value == null || value.length() == 0 || !Patterns.PHONE.matcher(value).matches()) ? false : true;
    }
}
