/*
 * Base for a closable byte source: opening a stream and closing both go through the ByteSource
 * returned by getSource, while subclasses supply the source and its length.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamSource implements Closeable
{
    public final InputStream openStream() throws IOException
    {
        return this.getSource().inputStream();
    }

    @Override
    public void close() throws IOException
    {
        final ByteSource currentSource = this.getSource();
        currentSource.close();
    }

    public abstract ByteSource getSource() throws IOException;

    public abstract long getLength() throws IOException;
}
