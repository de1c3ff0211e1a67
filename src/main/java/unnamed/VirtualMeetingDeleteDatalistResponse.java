/*
 * An immutable response holding an optional identifier and title, a required result flag and a
 * required message. It has value-based equality and a serializer. Serializer.deserialize collects
 * fields and a bitmask of which ones appeared, then calls the masked constructor. That constructor
 * throws when result or msg is missing and nulls absent optional fields. The result flag is read
 * and written with BooleanAsStringSerializer. The descriptor built in the static block fixes the
 * element order, names and optionality used in both directions.
 */
package unnamed;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

@Serializable
public final class VirtualMeetingDeleteDatalistResponse {
    public final String identifier;
    public final boolean result;
    public final String title;
    public final String msg;
    /**
     * Gives access to the shared serializer instance.
     */
    public static final Companion Companion = new Companion(null);

    public final boolean getResult() {
        return this.result;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof VirtualMeetingDeleteDatalistResponse)) {
            return false;
        }

        VirtualMeetingDeleteDatalistResponse response = (VirtualMeetingDeleteDatalistResponse)other;
        // All four fields are compared. Intrinsics.areEqual treats two null strings as equal,
        // which keeps equals consistent with hashCode's treatment of nulls.
        if(!Intrinsics.areEqual(this.identifier, response.identifier)) {
            return false;
        }

        if(this.result != response.result) {
            return false;
        }
        else if(!Intrinsics.areEqual(this.title, response.title)) {
            return false;
        }
        else if(!Intrinsics.areEqual(this.msg, response.msg)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the four fields in declaration order with factor 31, with a null string
        // contributing 0. Example: a null identifier and title and a false result give
        // (1237*31)*31 + msg.hashCode(), that is 1188757 + msg.hashCode().
        int hash;
        String identifier = this.identifier;
        int titleHash = 0;
        hash = identifier == null ? 0 : identifier.hashCode();
        int prime = 31;
        hash = (hash * prime + Boolean.hashCode(this.result)) * prime;
        String title = this.title;
        if(title != null) {
            titleHash = title.hashCode();
        }

        return (hash + titleHash) * prime + this.msg.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Lists all four fields in declaration order, printing null strings as "null".
        builder.append("VirtualMeetingDeleteDatalistResponse(identifier=");
        builder.append(this.identifier);
        builder.append(", result=");
        builder.append(this.result);
        builder.append(", title=");
        builder.append(this.title);
        builder.append(", msg=");
        builder.append(this.msg);
        builder.append(')');
        return builder.toString();
    }

    // seenFields is a bit mask of the decoded fields; "result" and "msg" (mask 10) are required
    public VirtualMeetingDeleteDatalistResponse(int seenFields, String identifier, @Serializable(with = BooleanAsStringSerializer.class) boolean result, String title, String msg, SerializationConstructorMarker marker) {
        // Example: input with only identifier and result gives seenFields 3. Since 3 & 10 is 2,
        // not 10, the exception reports the absent required element.
        if(10 != (seenFields & 10)) {
            PluginExceptionsKt.throwMissingFieldException(seenFields, 10, VirtualMeetingDeleteDatalistResponse.Serializer.INSTANCE.getDescriptor());
        }

        // An absent optional field is set to null whatever argument was passed for it.
        if((seenFields & 1) == 0) {
            this.identifier = null;
        }
        else {
            this.identifier = identifier;
        }

        // Reaching this point means both required bits were set, so result and msg are stored as
        // given.
        this.result = result;
        if((seenFields & 4) == 0) {
            this.title = null;
        }
        else {
            this.title = title;
        }

        this.msg = msg;
    }

    public static final class Serializer implements GeneratedSerializer<VirtualMeetingDeleteDatalistResponse> {
        /**
         * Singleton. The descriptor is static and built once in the static block.
         */
        public static final Serializer INSTANCE = new Serializer();
        public static final PluginGeneratedSerialDescriptor descriptor;

        @Override
        public KSerializer<?>[] childSerializers() {
            // Element serializers in descriptor order: nullable strings for identifier and title,
            // BooleanAsStringSerializer for result, and a plain string for msg. The order must
            // match indices 0 to 3 in serialize and deserialize.
            StringSerializer stringSerializer = StringSerializer.INSTANCE;
            KSerializer nullableIdentifier = BuiltinSerializersKt.getNullable(stringSerializer);
            KSerializer nullableTitle = BuiltinSerializersKt.getNullable(stringSerializer);
            return new KSerializer[]{nullableIdentifier, BooleanAsStringSerializer.INSTANCE, nullableTitle, stringSerializer};
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return Serializer.descriptor;
        }

        /**
         * Writes the four elements in index order; null identifier and title are written as null.
         */
        @Override
        public void serialize(Encoder encoder, VirtualMeetingDeleteDatalistResponse value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            SerialDescriptor serialDescriptor = this.getDescriptor();
            CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
            composite.encodeNullableSerializableElement(serialDescriptor, 0, StringSerializer.INSTANCE, value.identifier);
            // The result flag uses the same serializer as decoding, so both directions agree.
            composite.encodeSerializableElement(serialDescriptor, 1, BooleanAsStringSerializer.INSTANCE, value.result);
            composite.encodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, value.title);
            // msg is written as a plain, non-nullable string element.
            composite.encodeStringElement(serialDescriptor, 3, value.msg);
            composite.endStructure(serialDescriptor);
        }

        @Override
        public KSerializer<?>[] typeParametersSerializers() {
            // The class has no type parameters, so the default implementation is used.
            return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
        }

        @Override
        public VirtualMeetingDeleteDatalistResponse deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor serialDescriptor = this.getDescriptor();
            CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
            String identifier;
            boolean result;
            String title;
            String msg;
            int seenFields;
            // In sequential mode the format supplies all four elements in index order. Each
            // element is read once and the mask is set to 15, all four bits.
            if(composite.decodeSequentially()) {
                identifier = composite.decodeNullableSerializableElement(serialDescriptor, 0, StringSerializer.INSTANCE, null);
                // Boolean.FALSE is the previous value because nothing has been read yet.
                result = composite.decodeSerializableElement(serialDescriptor, 1, BooleanAsStringSerializer.INSTANCE, Boolean.FALSE).booleanValue();
                title = composite.decodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, null);
                msg = composite.decodeStringElement(serialDescriptor, 3);
                seenFields = 15;
            }
            else {
                // Otherwise elements are read in whatever order the input gives them. These
                // defaults are what absent fields keep until the constructor checks the mask.
                identifier = null;
                title = null;
                msg = null;
                seenFields = 0;
                result = false;
                boolean reading = true;
                while(reading) {
                    int index = composite.decodeElementIndex(serialDescriptor);
                    switch(index) {
                        // -1 is the decoder's end-of-structure index.
                        case -1: {
                            reading = false;
                            break;
                        }
                        case 0: {
                            // A repeated element is decoded again and replaces the earlier value,
                            // while its bit stays set.
                            identifier = composite.decodeNullableSerializableElement(serialDescriptor, 0, StringSerializer.INSTANCE, identifier);
                            // The bits are identifier 1, result 2, title 4 and msg 8, which must
                            // match the constructor's checks.
                            seenFields |= 1;
                            break;
                        }
                        case 1: {
                            result = composite.decodeSerializableElement(serialDescriptor, 1, BooleanAsStringSerializer.INSTANCE, result).booleanValue();
                            seenFields |= 2;
                            break;
                        }
                        case 2: {
                            title = composite.decodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, title);
                            seenFields |= 4;
                            break;
                        }
                        case 3: {
                            msg = composite.decodeStringElement(serialDescriptor, 3);
                            seenFields |= 8;
                            break;
                        }
                        default: {
                            // Any index outside 0 to 3 ends decoding with UnknownFieldException.
                            throw new UnknownFieldException(index);
                        }
                    }
                }
            }

            // The structure is closed before the masked constructor validates the required fields.
            composite.endStructure(serialDescriptor);
            return new VirtualMeetingDeleteDatalistResponse(seenFields, identifier, result, title, msg, null);
        }

        static {
            // Declares four elements. The second addElement argument marks an element optional, so
            // identifier and title may be absent while result and msg must appear, matching mask
            // 10.
            PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.welsanor.virtualmeeting.network.VirtualMeetingDeleteDatalistResponse", INSTANCE, 4);
            serialDescriptor.addElement("identifier", true);
            serialDescriptor.addElement("result", false);
            serialDescriptor.addElement("title", true);
            serialDescriptor.addElement("msg", false);
            descriptor = serialDescriptor;
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns the same singleton on every call.
         */
        public final KSerializer<VirtualMeetingDeleteDatalistResponse> serializer() {
            return Serializer.INSTANCE;
        }

        public Companion() {}
    }
}
