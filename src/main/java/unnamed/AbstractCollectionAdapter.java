/*
 * Base for collection serializers that passes only the element serializer, with null for the
 * second argument.
 */
package unnamed;

public abstract class AbstractCollectionAdapter<E, C extends java.util.Collection<? extends E>, B> extends CollectionSerializerBase<E, C, B> {
	public AbstractCollectionAdapter(KSerializer<E> element) {
		super(element, null);
	}
}
