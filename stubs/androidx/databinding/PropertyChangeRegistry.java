// Stand-in for androidx.databinding.PropertyChangeRegistry of the Data Binding runtime
// (androidx.databinding:databinding-runtime, served from Google's Maven repository only, not from
// Maven Central), written for this app's callers (virtualmeeting/base/BaseNotifiableObservable.kt):
// only the members they use. androidx.databinding.Observable and CallbackRegistry come from
// databinding-common, which is on the class path.
package androidx.databinding;

/** Keeps the OnPropertyChangedCallback listeners of an Observable and notifies them of changes. */
public class PropertyChangeRegistry
        extends CallbackRegistry<Observable.OnPropertyChangedCallback, Observable, Void> {

    private static final CallbackRegistry.NotifierCallback<Observable.OnPropertyChangedCallback, Observable, Void>
            NOTIFIER_CALLBACK = new CallbackRegistry.NotifierCallback<Observable.OnPropertyChangedCallback, Observable, Void>() {
        @Override
        public void onNotifyCallback(Observable.OnPropertyChangedCallback callback, Observable sender,
                int propertyId, Void arg) {
            callback.onPropertyChanged(sender, propertyId);
        }
    };

    public PropertyChangeRegistry() {
        super(NOTIFIER_CALLBACK);
    }

    /** Tells every added callback that the property propertyId of sender has changed. */
    public void notifyChange(Observable sender, int propertyId) {
        notifyCallbacks(sender, propertyId, null);
    }
}
