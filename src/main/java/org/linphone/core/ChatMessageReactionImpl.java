/*
 * Wraps a native chat message reaction handle and forwards each getter and send to a native method
 * with the stored pointer, under the object's lock. The handle is released through unref when the
 * object is finalized, and a const flag marks references that send warns about.
 */
package org.linphone.core;

import org.linphone.mediastream.Log;

class ChatMessageReactionImpl implements ChatMessageReaction {
    protected long nativePtr;
    /**
     * True when the handle was handed out as a const reference; send checks it.
     */
    protected boolean _isConst;

    public ChatMessageReactionImpl(long ptr, boolean isConstRef) {
        nativePtr = ptr;
        _isConst = isConstRef;
    }

    public void finalize() throws Throwable {
        // A zero pointer has nothing to release; the pointer is zeroed only when unref reports
        // success.
        if (nativePtr != 0 && unref(nativePtr, _isConst)) {
            nativePtr = 0;
        }
        super.finalize();
    }

    private native boolean unref(long nativePtr, boolean isConst);

    public boolean isConst() {
        return _isConst;
    }

    protected transient Object userData = null;

    public void setUserData(Object data) {
        userData = data;
    }

    public Object getUserData() {
        return userData;
    }

    public long getNativePointer() {
        return nativePtr;
    }

    @Override
    public String toString() {
        // Hex padded to at least eight digits, e.g. 255 gives 0x000000ff; wider values print in
        // full.
        final String pointerHex = String.format("0x%08x", nativePtr);
        return "Java object [" + super.toString() + "], native pointer ["+ pointerHex + "]";
    }

    private native String getBody(long nativePtr);
    public synchronized String getBody() {
        return getBody(nativePtr);
    }

    private native Address getFromAddress(long nativePtr);
    public synchronized Address getFromAddress() {
        return getFromAddress(nativePtr);
    }

    private native String getCallId(long nativePtr);
    public synchronized String getCallId() {
        return getCallId(nativePtr);
    }

    private native void send(long nativePtr);
    public synchronized void send() {
        boolean isConstRef = _isConst;
        // The exception is thrown and caught here only to log its message and each stack frame;
        // nothing is rethrown.
        if (isConstRef) {
            try {
                throw new CoreException(toString() + " is const! If you want to call send() on it, clone it first.");
            } catch (CoreException e) {
                Log.e(e);
                for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                    Log.e(stackTraceElement);
                }
            }
        }
        send(nativePtr);
    }

}
