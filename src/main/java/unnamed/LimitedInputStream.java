/*
 * Abstract input stream that wraps a source stream and holds a mutable remaining count. It can
 * pass an on/off switch through to the source when that source is a ToggleableStream.
 */
package unnamed;

import java.io.InputStream;

public abstract class LimitedInputStream extends InputStream {
    public final InputStream target;
    public int remaining;

    public LimitedInputStream(InputStream is, int remaining) {
        this.target = is;
        this.remaining = remaining;
    }

    public int getRemaining() {
        return this.remaining;
    }

    public void setEnabledOnSource(boolean on) {
        if (this.target instanceof ToggleableStream) {
            ((ToggleableStream) this.target).setEnabled(on);
        }
    }
}
