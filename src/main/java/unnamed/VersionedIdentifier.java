/*
 * Holds a version and an identifier made of id, subId and subSubId, read from and written to a
 * sequence. In the short form the second element is a single integer and both sub-parts stay 0. In
 * the long form it is a nested sequence of three integers. toPrimitive picks the form from the
 * sub-parts, so a long form holding 0 and 0 comes back short: version 1 with nested (5, 0, 0)
 * re-encodes as (1, 5).
 */
package unnamed;

public class VersionedIdentifier extends AbstractEncodable {
    public int version;
    public int id;
    public int subId;
    public int subSubId;

    /**
     * Returns an existing instance as is, wraps any other non-null object through
     * SequenceObject.getInstance, and maps null to null.
     */
    public static VersionedIdentifier getInstance(Object obj) {
        if (obj instanceof VersionedIdentifier) {
            return (VersionedIdentifier) obj;
        }
        if (obj != null) {
            return new VersionedIdentifier(SequenceObject.getInstance(obj));
        }
        return null;
    }

    public VersionedIdentifier(SequenceObject sequenceObject) {
        // Element 0 must be an integer; element 1 decides the form.
        this.version = IntegerNumber.getInstance(sequenceObject.getObjectAt(0)).getValue().intValue();
        if (sequenceObject.getObjectAt(1) instanceof IntegerNumber) {
            this.id = ((IntegerNumber) sequenceObject.getObjectAt(1)).getValue().intValue();
        } else if (sequenceObject.getObjectAt(1) instanceof SequenceObject) {
            SequenceObject sequenceObject2 = SequenceObject.getInstance(sequenceObject.getObjectAt(1));
            this.id = IntegerNumber.getInstance(sequenceObject2.getObjectAt(0)).getValue().intValue();
            this.subId = IntegerNumber.getInstance(sequenceObject2.getObjectAt(1)).getValue().intValue();
            this.subSubId = IntegerNumber.getInstance(sequenceObject2.getObjectAt(2)).getValue().intValue();
        } else {
            // A second element that is neither an integer nor a sequence is rejected.
            throw new IllegalArgumentException("object parse error");
        }
    }

    @Override
    public PrimitiveObject toPrimitive() {
        VectorBuilder aSN1EncodableVector = new VectorBuilder();
        aSN1EncodableVector.add(new IntegerNumber(this.version));
        // subId and subSubId both 0 select the short form; otherwise the long form keeps all three.
        if (this.subId == 0 && this.subSubId == 0) {
            aSN1EncodableVector.add(new IntegerNumber(this.id));
        } else {
            VectorBuilder aSN1EncodableVector2 = new VectorBuilder();
            aSN1EncodableVector2.add(new IntegerNumber(this.id));
            aSN1EncodableVector2.add(new IntegerNumber(this.subId));
            aSN1EncodableVector2.add(new IntegerNumber(this.subSubId));
            aSN1EncodableVector.add(new DerSequence(aSN1EncodableVector2));
        }
        return new DerSequence(aSN1EncodableVector);
    }

    public int getId() {
        return this.id;
    }

    public int getSubId() {
        return this.subId;
    }

    public int getSubSubId() {
        return this.subSubId;
    }

    public int getVersion() {
        return this.version;
    }
}
