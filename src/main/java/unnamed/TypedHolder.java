/*
 * Abstract holder for a value of type T; it adds nothing to TypedHolderBase.
 */
package unnamed;

public abstract class TypedHolder<T> extends TypedHolderBase<T> {}
