/*
 * Wraps content from an input method (a content URI, its ClipDescription and an optional link URI)
 * behind one InputContentImpl chosen by SDK level. On API 25 and above the values live in a
 * framework InputContentInfo, so requestPermission and getPlatformObject reach the platform. Below
 * that level the values are only held: permission requests do nothing and the platform object is
 * null. wrap turns a platform object back into this type.
 */
package unnamed;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputContentInfo;

/**
 * Holds a content URI, its description and an optional link URI, backed by
 * {@link InputContentInfo} on API 25 and above.
 */
public final class InputContentCompat {

    public final InputContentImpl delegate;

    public InputContentCompat(Uri contentUri, ClipDescription description, Uri linkUri) {
        // The level is checked once, here; every getter then forwards to the chosen delegate.
        if (Build.VERSION.SDK_INT >= 25) {
            this.delegate = new Api25InputContent(contentUri, description, linkUri);
        } else {
            this.delegate = new LegacyInputContent(contentUri, description, linkUri);
        }
    }

    /**
     * Returns null for a null argument, and for any argument below API 25, where InputContentInfo
     * does not exist; otherwise the object is cast, so a value of another type throws
     * ClassCastException.
     */
    public static InputContentCompat wrap(Object obj) {
        if (obj != null) {
            if (Build.VERSION.SDK_INT < 25) {
                return null;
            }
            return new InputContentCompat(new Api25InputContent(obj));
        }
        return null;
    }

    public Uri getContentUri() {
        return delegate.getContentUri();
    }

    public ClipDescription getDescription2() {
        return delegate.getDescription();
    }

    public Uri getLinkUri() {
        return delegate.getLinkUri();
    }

    public void requestPermission() {
        this.delegate.requestPermission();
    }

    public Object getPlatformObject() {
        return this.delegate.getPlatformObject();
    }

    /**
     * Used by wrap to adopt an existing delegate without building a new one.
     */
    public InputContentCompat(InputContentImpl delegate) {
        this.delegate = delegate;
    }

    /**
     * Implementation for API &lt; 25 that only holds the given values.
     */
    public static final class LegacyInputContent implements InputContentImpl {
        public final Uri contentUri;
        public final ClipDescription description;
        public final Uri linkUri;

        public LegacyInputContent(Uri contentUri, ClipDescription description, Uri linkUri) {
            this.contentUri = contentUri;
            this.description = description;
            this.linkUri = linkUri;
        }

        @Override
        public Uri getContentUri() {
            return this.contentUri;
        }

        @Override
        public ClipDescription getDescription() {
            return this.description;
        }

        @Override
        public Uri getLinkUri() {
            return this.linkUri;
        }

        /**
         * With no platform object to ask, this does nothing.
         */
        @Override
        public void requestPermission() {}

        @Override
        public Object getPlatformObject() {
            return null;
        }
    }

    /**
     * Implementation that wraps the framework's implementation on API 25 and above.
     */
    public static final class Api25InputContent implements InputContentImpl {
        public final InputContentInfo platformInfo;

        public Api25InputContent(Object obj) {
            // Unchecked cast; the argument must be an InputContentInfo.
            this.platformInfo = (InputContentInfo) obj;
        }

        public Api25InputContent(Uri contentUri, ClipDescription description, Uri linkUri) {
            this.platformInfo = new InputContentInfo(contentUri, description, linkUri);
        }

        @Override
        public Uri getContentUri() {
            return this.platformInfo.getContentUri();
        }

        @Override
        public ClipDescription getDescription() {
            return this.platformInfo.getDescription();
        }

        @Override
        public Uri getLinkUri() {
            return this.platformInfo.getLinkUri();
        }

        @Override
        public void requestPermission() {
            this.platformInfo.requestPermission();
        }

        @Override
        public Object getPlatformObject() {
            return this.platformInfo;
        }
    }

    /**
     * API-specific implementation wrapper.
     */
    public interface InputContentImpl {
        Uri getContentUri();

        ClipDescription getDescription();

        Uri getLinkUri();

        void requestPermission();

        Object getPlatformObject();
    }
}
