/*
 * Collects per-class encoders and builds a DataEncoder that writes JSON. Encoders live in two
 * maps, one for object encoders and one for value encoders. Registering a class through these
 * methods removes it from the other map, so it ends up in one map only. The encoder from build
 * reads the builder's maps and flags on every call, so registrations made after build still affect
 * it. Strings, booleans and dates get value encoders at construction, and the fallback starts as
 * an encoder that throws.
 */
package unnamed;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonDataEncoderBuilder implements EncoderConfig<JsonDataEncoderBuilder> {

    public static final class DateEncoder implements ValueEncoder<Date> {

        /**
         * The pattern keeps millisecond precision and ends in a literal Z. The static block fixes
         * the zone to UTC so that the Z holds. For example, a moment 5 ms past a second ends in
         * ".005Z".
         */
        public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS\'Z\'", Locale.US);

        static {
            DateEncoder.DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public DateEncoder() {}

        @Override
        public void encode(Date date, ValueEncoderContext valueEncoderContext) throws IOException {
            // The formatted text is added to the context as a single string value.
            valueEncoderContext.add(DateEncoder.DATE_FORMAT.format(date));
        }
    }

    public static final ObjectEncoder<Object> DEFAULT_ENCODER = (object, context) -> throwMissingEncoder(object, context);
    public static final ValueEncoder<String> STRING_ENCODER = (value, context) -> encodeString(value, context);
    public static final ValueEncoder<Boolean> BOOLEAN_ENCODER = (value, context) -> encodeBoolean(value, context);
    public static final DateEncoder DATE_ENCODER = new DateEncoder();
    /**
     * Handed to every encoding context; it starts as DEFAULT_ENCODER.
     */
    public ObjectEncoder<Object> fallbackEncoder;
    /**
     * False unless setIgnoreNullValues changes it; passed to each context.
     */
    public boolean ignoreNullValues;
    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    public final Map<Class<?>, ValueEncoder<?>> valueEncoders;

    public JsonDataEncoderBuilder() {
        super();
        this.objectEncoders = new HashMap<>();
        this.valueEncoders = new HashMap<>();
        this.fallbackEncoder = JsonDataEncoderBuilder.DEFAULT_ENCODER;
        this.ignoreNullValues = false;
        // The defaults go through registerValueEncoder, so a later registerEncoder for String,
        // Boolean or Date replaces them.
        this.registerValueEncoder(String.class, JsonDataEncoderBuilder.STRING_ENCODER);
        this.registerValueEncoder(Boolean.class, JsonDataEncoderBuilder.BOOLEAN_ENCODER);
        this.registerValueEncoder(Date.class, JsonDataEncoderBuilder.DATE_ENCODER);
    }

    public static Map getObjectEncoders(JsonDataEncoderBuilder builder) {
        return builder.objectEncoders;
    }

    public static Map getValueEncoders(JsonDataEncoderBuilder builder) {
        return builder.valueEncoders;
    }

    public static ObjectEncoder getFallbackEncoder(JsonDataEncoderBuilder builder) {
        return builder.fallbackEncoder;
    }

    public static boolean isIgnoringNullValues(JsonDataEncoderBuilder builder) {
        return builder.ignoreNullValues;
    }

    public DataEncoder build() {
        return new DataEncoder() {
            @Override
            public void encode(Object value, Writer writer) throws IOException {
                // A fresh context is made for each call and reads the builder's current state.
                JsonValueObjectEncoderContext context = new JsonValueObjectEncoderContext(writer, JsonDataEncoderBuilder.getObjectEncoders(JsonDataEncoderBuilder.this), JsonDataEncoderBuilder.getValueEncoders(JsonDataEncoderBuilder.this), JsonDataEncoderBuilder.getFallbackEncoder(JsonDataEncoderBuilder.this), JsonDataEncoderBuilder.isIgnoringNullValues(JsonDataEncoderBuilder.this));
                context.add(value, false);
                context.close();
            }

            @Override
            public String encode(Object value) {
                // The String overload writes into an in-memory StringWriter. If an IOException
                // occurs, the text written up to that point is returned.
                StringWriter stringWriter = new StringWriter();
                try {
                    this.encode(value, stringWriter);
                }
                catch(IOException ignored) {
                }

                return stringWriter.toString();
            }
        };
    }

    public JsonDataEncoderBuilder configure(Configurator configurator) {
        // The configurator's registrations apply to this builder, which is then returned for
        // chaining.
        configurator.configure(this);
        return this;
    }

    public JsonDataEncoderBuilder setIgnoreNullValues(boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
        return this;
    }

    @Override
    public <T> JsonDataEncoderBuilder registerEncoder(Class<T> clazz, ObjectEncoder<? super T> objectEncoder) {
        // Example: registerEncoder(Date.class, e) drops DATE_ENCODER from valueEncoders, so e
        // handles dates from then on.
        this.objectEncoders.put(clazz, objectEncoder);
        this.valueEncoders.remove(clazz);
        return this;
    }

    public <T> JsonDataEncoderBuilder registerValueEncoder(Class<T> clazz, ValueEncoder<? super T> valueEncoder) {
        this.valueEncoders.put(clazz, valueEncoder);
        this.objectEncoders.remove(clazz);
        return this;
    }

    public static void throwMissingEncoder(Object object, ObjectEncoderContext objectEncoderContext) throws IOException {
        // The message uses the value's canonical class name. A null value makes getClass throw
        // before the message is built.
        throw new EncodingException("Couldn\'t find encoder for type " + object.getClass().getCanonicalName());
    }

    public static void encodeString(String s, ValueEncoderContext valueEncoderContext) throws IOException {
        valueEncoderContext.add(s);
    }

    public static void encodeBoolean(Boolean value, ValueEncoderContext valueEncoderContext) throws IOException {
        valueEncoderContext.add(value);
    }
}
