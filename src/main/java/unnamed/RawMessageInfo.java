/*
 * Plain holder for protobuf message schema data: syntax, message-set flag, field offsets, field
 * entries and the default instance. Fields are public and assigned by callers. The getters return
 * the stored references and arrays themselves.
 */
package unnamed;

import com.google.protobuf.ProtoSyntax;

public final class RawMessageInfo implements MessageInfoType {
    public ProtoSyntax syntax;
    public boolean messageSet;
    public int[] fieldOffsets;
    public com.google.protobuf.n[] fields;
    public com.google.protobuf.a0 defaultInstance;

    @Override
    public boolean isMessageSet() {
        return this.messageSet;
    }

    @Override
    public com.google.protobuf.a0 getDefaultInstance() {
        return this.defaultInstance;
    }

    @Override
    public ProtoSyntax getSyntax() {
        return this.syntax;
    }

    public int[] getFieldOffsets() {
        return this.fieldOffsets;
    }

    public com.google.protobuf.n[] getFields() {
        return this.fields;
    }
}
