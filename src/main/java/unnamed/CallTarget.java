/*
 * Holds a call type, a key and an optional value, with equality, hashing and text output over all
 * three fields.
 */
package unnamed;

import com.welsanor.virtualmeeting.data.model.CallType;
import kotlin.jvm.internal.Intrinsics;

public final class CallTarget {
    public String key;
    public final CallType callType;
    public final String value;

    public final String getKey() {
        return this.key;
    }

    public final CallType getCallType() {
        return this.callType;
    }

    public final String getValue() {
        return this.value;
    }

    @Override
    public final String toString() {
        return "CallTo(type=" + this.callType + ", key=" + this.key + ", value=" + this.value + ")";
    }

    @Override
    public final int hashCode() {
        // Uses a 31-multiplier combination in which a null value adds 0, so type hash 1, key hash
        // 2 and no value give (1*31+2)*31 = 1023.
        int result = (this.callType.hashCode() * 31 + this.key.hashCode()) * 31;
        String value = this.value;
        return result + (value != null ? value.hashCode() : 0);
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof CallTarget) {
                CallTarget other = (CallTarget) o;
                // Type is compared by reference, and key and value null-safely, which keeps equal
                // objects at equal hash codes.
                if (this.callType == other.callType && Intrinsics.areEqual(this.key, other.key) && Intrinsics.areEqual(this.value, other.value)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    public CallTarget(CallType type, String key, String value) {
        super();
        // Type and key must be non-null and fail fast here; value may be null, which hashCode and
        // toString handle.
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(key, "key");
        this.callType = type;
        this.key = key;
        this.value = value;
    }

}
