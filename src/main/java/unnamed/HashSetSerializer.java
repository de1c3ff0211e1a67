/*
 * Set serializer that uses a HashSet both as the builder filled during decoding and as the
 * finished set. The base class drives createBuilder, addElement, builderSize and toSet, while
 * toBuilder turns an existing set into a builder. The descriptor wraps the element serializer's
 * descriptor and is built once.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class HashSetSerializer<E> extends SetSerializer<E, Set<? extends E>, HashSet<E>> {
    public final TypeDescriptor descriptor;

    public HashSetSerializer(TypeSerializer<E> eSerializer) {
        super(eSerializer);
        NullChecks.checkParameter(eSerializer, "eSerializer");
        this.descriptor = new HashSetDescriptor(eSerializer.getDescriptor());
    }

    @Override
    public TypeDescriptor getDescriptor() {
        return this.descriptor;
    }

    @Override
    public HashSet<E> createBuilder() {
        return new HashSet<>();
    }

    @Override
    public int builderSize(HashSet<E> hashSet) {
        NullChecks.checkParameter(hashSet, "<this>");
        return hashSet.size();
    }

    @Override
    public void checkCapacity(HashSet<E> hashSet, int i) {
        // HashSet grows on its own, so no room is reserved for the expected size i.
        NullChecks.checkParameter(hashSet, "<this>");
    }

    @Override
    public void addElement(HashSet<E> hashSet, int i, E e) {
        NullChecks.checkParameter(hashSet, "<this>");
        // The index is ignored and a duplicate element collapses, so the builder size can end up
        // below the number of added elements.
        hashSet.add(e);
    }

    @Override
    public HashSet<E> toBuilder(Set<? extends E> set) {
        NullChecks.checkParameter(set, "<this>");
        HashSet<E> hashSet;
        if (set instanceof HashSet) {
            hashSet = (HashSet) set;
        } else {
            hashSet = null;
        }
        // A HashSet argument is returned itself rather than copied, so later additions to the
        // builder change that set; any other set is copied into a new HashSet.
        return hashSet == null ? new HashSet<>(set) : hashSet;
    }

    @Override
    public Set<E> toSet(HashSet<E> hashSet) {
        NullChecks.checkParameter(hashSet, "<this>");
        return hashSet;
    }
}
