/*
 * Describes a notification reply field and converts it into the platform RemoteInput: result key,
 * label, preset choices, free-form flag, edit-choices mode, extras and accepted data MIME types.
 * Builder collects values with defaults and calls the validating constructor. toRemoteInput and
 * toRemoteInputs go through RemoteInputCompat, which copies each field onto a RemoteInput.Builder
 * and adds the newer settings only on API levels that support them. The other nested classes
 * forward result and data-result calls to RemoteInput statics.
 */
package unnamed;

import android.app.RemoteInput;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ReplyInput {



    public static class EditChoicesCompat{

        public static RemoteInput.Builder setEditChoicesBeforeSending(
                RemoteInput.Builder builder,
                int editChoicesBeforeSending) {
            return builder.setEditChoicesBeforeSending(
                    editChoicesBeforeSending);
        }

        /**
         * The argument must be a platform RemoteInput; any other type fails the cast with
         * ClassCastException.
         */
        public static int getEditChoicesBeforeSending(Object remoteInput) {
            return ((RemoteInput) remoteInput)
                    .getEditChoicesBeforeSending();
        }

    }


    public static class DataResultsCompat{

        public static Map<String, Uri> getDataResultsFromIntent(
                Intent intent,
                String resultKey) {
            return RemoteInput.getDataResultsFromIntent(intent, resultKey);
        }

        /**
         * The ReplyInput is first converted to a new platform RemoteInput, because the platform
         * call only accepts that type.
         */
        public static void addDataResultToIntent(
                ReplyInput remoteInput,
                Intent intent,
                Map<String, Uri> dataMimeTypeToUriMap) {
            RemoteInput frameworkRemoteInput = toRemoteInput(remoteInput);
            RemoteInput.addDataResultToIntent(frameworkRemoteInput, intent, dataMimeTypeToUriMap);
        }

        public static RemoteInput.Builder setAllowDataType(
                RemoteInput.Builder builder,
                String mimeType,
                boolean doAllow) {
            return builder.setAllowDataType(mimeType, doAllow);
        }

        public static Set<String> getAllowedDataTypesCompat(
                Object remoteInput) {
            return ((RemoteInput) remoteInput).getAllowedDataTypes();
        }
    }


    public static class RemoteInputCompat{

        public static RemoteInput buildRemoteInput(
                ReplyInput remoteInput) {
            RemoteInput.Builder builder = new RemoteInput.Builder(
                    remoteInput.getResultKey())
                    .setLabel(remoteInput.getLabel())
                    .setChoices(remoteInput.getChoices())
                    .setAllowFreeFormInput(remoteInput.getAllowFreeFormInput())
                    .addExtras(remoteInput.getExtras());
            // Data types are copied only from API 26 (O), where RemoteInput.Builder gains
            // setAllowDataType; on older devices they are dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Set<String> allowedTypes = remoteInput.getAllowedDataTypes2();
                if (allowedTypes != null) {
                    for (String type : allowedTypes) {
                        DataResultsCompat.setAllowDataType(builder, type, true);
                    }
                }
            }
            // The edit-choices mode is applied only from API 29 (Q); earlier builds ignore it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                EditChoicesCompat.setEditChoicesBeforeSending(builder,
                        remoteInput.getEditChoicesMode());

            }
            return builder.build();
        }

        public static Bundle getResultsFromIntentCompat(
                Intent intent) {
            return RemoteInput.getResultsFromIntent(intent);
        }

        public static void addResultsToIntent(
                Object remoteInputs,
                Intent intent,
                Bundle results) {
            // remoteInputs must be a RemoteInput[] array; any other type fails the cast.
            RemoteInput.addResultsToIntent(
                    (RemoteInput[]) remoteInputs, intent, results);
        }

    }



    /**
     * Passed to setEditChoicesBeforeSending on API 29 and up; the Builder starts it at 0.
     */
    public final int editChoicesMode;

    public final Bundle extras;

    /**
     * MIME types accepted as data replies. The field may be null when the constructor is called
     * directly, but it is never null when it comes from the Builder.
     */
    public final Set<String> allowedDataTypes;

    public final CharSequence label;

    public final String resultKey;

    public final CharSequence[] choices;

    public final boolean allowFreeFormInput;

    public boolean getAllowFreeFormInput() {
        return this.allowFreeFormInput;
    }

    public Set<String> getAllowedDataTypes2() {
        return allowedDataTypes;
    }

    public CharSequence[] getChoices() {
        return choices;
    }

    public int getEditChoicesMode() {
        return editChoicesMode;
    }

    public Bundle getExtras() {
        return extras;
    }

    public CharSequence getLabel() {
        return label;
    }

    public String getResultKey() {
        return resultKey;
    }


    /**
     * True only when free-form input is off, there are no choices (null or empty) and at least one
     * data type is allowed; for example, free-form off, choices null and types {"image/png"} give
     * true.
     */
    public boolean isDataOnly() {
        return !this.getAllowFreeFormInput()
                && (this.getChoices() == null || this.getChoices().length == 0)
                && this.getAllowedDataTypes2() != null && !this
                .getAllowedDataTypes2().isEmpty()
                ;
    }

    /**
     * Values are stored as given without copying, so a caller that keeps the extras or the type
     * set can still change them.
     */
    public ReplyInput(
            String resultKey,
            CharSequence label,
            CharSequence[] choices,
            boolean allowFreeFormInput,
            int editChoicesMode,
            Bundle extras,
            Set<String> allowedDataTypes) {
        this.resultKey = resultKey;
        this.label = label;
        this.choices = choices;
        this.allowFreeFormInput = allowFreeFormInput;
        this.editChoicesMode = editChoicesMode;
        this.extras = extras;
        this.allowedDataTypes = allowedDataTypes;
        // mode 2 requires free-form input to be allowed
        if ( getEditChoicesMode() == 2) {
            if (!this.getAllowFreeFormInput()) {
                throw new IllegalArgumentException(
                        "setEditChoicesBeforeSending requires setAllowFreeFormInput");
            }
        }
    }

    public static RemoteInput toRemoteInput(
        ReplyInput remoteInput) {
        return RemoteInputCompat.buildRemoteInput(remoteInput);
    }

    public static Bundle getResultsFromIntent(Intent intent) {
        return RemoteInputCompat.getResultsFromIntentCompat(intent);
    }

    /**
     * Null in gives null out; otherwise each element is converted in order into an array of the
     * same length, and a null element fails inside the conversion.
     */
    public static RemoteInput[] toRemoteInputs(ReplyInput[] remoteInputs) {
        if (remoteInputs == null) {
            return null;
        } else {
            RemoteInput[] frameworkRemoteInputs = new RemoteInput[remoteInputs.length];
            int i = 0;
            for (int length = remoteInputs.length; i < length; ++i) {
                frameworkRemoteInputs[i] = toRemoteInput(remoteInputs[i]);
            }

            return frameworkRemoteInputs;
        }
    }



    /**
     * Starts with free-form input allowed, edit mode 0, and empty extras and type set. Only the
     * label has a setter, so choices stay null unless the public field is assigned.
     */
    public static final class Builder {
        public final String resultKey;
        public CharSequence label;
        public boolean allowFreeFormInput;
        public CharSequence[] choices;
        public final Bundle extras;
        public final Set<String> allowedDataTypes;
        public int editChoicesMode;

        public Builder setLabel(CharSequence label) {
            this.label = label;
            return this;
        }

        public ReplyInput build() {
            return new ReplyInput(
                    this.resultKey,
                    this.label,
                    this.choices,
                    this.allowFreeFormInput,
                    this.editChoicesMode,
                    this.extras,
                    this.allowedDataTypes);
        }

        /**
         * A null result key is rejected here, before any ReplyInput can be built.
         */
        public Builder(String resultKey) {
            this.allowFreeFormInput = true;
            this.editChoicesMode = 0;
            this.allowedDataTypes = new HashSet<>();
            this.extras = new Bundle();
            if (resultKey == null) {
                throw new IllegalArgumentException("Result key can't be null");
            } else {
                this.resultKey = resultKey;
            }
        }
    }
}
