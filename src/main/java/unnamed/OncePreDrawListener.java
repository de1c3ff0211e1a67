/*
 * When a view next reaches the pre-draw pass, this listener posts two callbacks to the main
 * thread, once only. register attaches the listener to the view. The first onPreDraw clears the
 * stored view and unregisters the listener. It then posts frontAction ahead of all queued messages
 * and drawAction at the end of the queue, so frontAction runs first.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.atomic.AtomicReference;

public class OncePreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    @SuppressLint("ThreadPoolCreation")
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicReference<View> pendingView;
    public final Runnable drawAction;
    public final Runnable frontAction;

    public static void register(View triggerView, Runnable drawAction, Runnable frontAction) {
        OncePreDrawListener listener = new OncePreDrawListener(triggerView, drawAction, frontAction);
        triggerView.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    public OncePreDrawListener(View view, Runnable drawAction, Runnable frontAction) {
        this.pendingView = new AtomicReference<>(view);
        this.drawAction = drawAction;
        this.frontAction = frontAction;
    }

    @Override
    public boolean onPreDraw() {
        // getAndSet lets exactly one call take the view and post. Any later call finds null and
        // just lets drawing proceed.
        View triggerView = this.pendingView.getAndSet(null);
        if (triggerView == null) {
            return true;
        } else {
            ViewTreeObserver observer = triggerView.getViewTreeObserver();
            observer.removeOnPreDrawListener(this);
            mainHandler.post(this.drawAction);
            mainHandler.postAtFrontOfQueue(this.frontAction);
            return true;
        }
    }
}
