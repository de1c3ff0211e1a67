/*
 * Callbacks for streams a server pushes over HTTP/2, each call naming its stream id. They cover
 * the pushed request headers, response headers, data and stream resets, and three of them answer
 * with a boolean. NO_OP is a ready-made observer for when pushed streams should be consumed and
 * otherwise ignored.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;

public interface PushObserver {

    /** Answers true for every pushed stream and skips any pushed data. */
    PushObserver NO_OP = new PushObserver() {
        @Override public boolean onRequest(int streamId, List<HttpHeader> requestHeaders) {
            return true;
        }

        @Override public boolean onHeaders(int streamId, List<HttpHeader> responseHeaders, boolean last) {
            return true;
        }

        @Override public boolean onData(int streamId, ByteSource source, int byteCount, boolean last)
                throws IOException {
            // Exactly byteCount bytes are skipped, so the pushed data is consumed without being
            // stored.
            source.skip(byteCount);
            return true;
        }

        @Override public void onReset(int streamId, ErrorCode errorCode) {
        }
    };

    boolean onRequest(int streamId, List<HttpHeader> requestHeaders);

    boolean onHeaders(int streamId, List<HttpHeader> responseHeaders, boolean last);

    /**
     * Reading from the source can fail, which is why this callback may throw IOException.
     */
    boolean onData(int streamId, ByteSource source, int byteCount, boolean last) throws IOException;

    void onReset(int streamId, ErrorCode errorCode);
}
