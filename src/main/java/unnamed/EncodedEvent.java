/*
 * An immutable value type, implemented by AutoValue, that pairs an event with its name, encoding
 * and transport context. It also holds a transformer that turns the event's payload into bytes.
 * Instances come from builder().
 */
package unnamed;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class EncodedEvent {
    public static Builder builder() {
        return new AutoValue_EncodedEvent.Builder();
    }

    /**
     * The transform is cast to a raw Transformer, so the payload's type is checked only when apply
     * runs.
     */
    public byte[] toBytes() {
        return (byte[])((Transformer)this.getTransform()).apply(this.getPayload().getPayload());
    }

    public abstract Event<?> getPayload();

    public abstract String getName();

    public abstract Encoding getEncoding();

    public abstract TransportContext getTransportContext();

    public abstract Transformer<?, byte[]> getTransform();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract EncodedEvent build();

        public abstract Builder setEncoding(Encoding encoding);

        public abstract Builder setPayload(Event<?> payload);

        public abstract Builder setTransform(Transformer<?, byte[]> transform);

        public abstract Builder setTransportContext(TransportContext transportContext);

        public abstract Builder setName(String name);
    }
}
