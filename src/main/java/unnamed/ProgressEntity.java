/*
 * Wraps the stream that the multipart body is written to. Each write goes to the wrapped stream
 * first, and then the listener is told the running total of bytes written during this writeTo
 * call.
 */
package unnamed;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart body that tells its listener how many bytes have been written so far while it is
 * being sent.
 */
public class ProgressEntity extends MultipartEntity {

    public interface ProgressListener {
        void onProgress(long bytes);
    }

    private final ProgressListener listener;

    public ProgressEntity(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {
            private long written;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Overridden so that a whole chunk passes through as one write with one report;
                // otherwise FilterOutputStream splits it into single-byte writes.
                out.write(b, off, len);
                // The total is cumulative: chunks of 4096 and then 1000 bytes report 4096 and then
                // 5096.
                written += len;
                listener.onProgress(written);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                listener.onProgress(++written);
            }
        });
    }
}
