/*
 * Caches one serializer per Java class through ClassValue, computing it lazily with the supplied
 * function the first time a class is requested. get turns the class reference into a Java class.
 * For a new class, computeValue turns it back into a reference, calls compute and wraps the result
 * in a CacheEntry, whose serializer get returns.
 */
package unnamed;

public final class ClassValueMap<T> implements ClassCache<T> {

    public final UnaryFunction<ClassReference<?>, TypeSerializer<T>> compute;
    public final ClassValue<CacheEntry<T>> cache;

    public ClassValueMap(UnaryFunction<? super ClassReference<?>, ? extends TypeSerializer<T>> compute) {
        NullChecks.checkParameter(compute, "compute");
        this.compute = (UnaryFunction<ClassReference<?>, TypeSerializer<T>>) compute;
        this.cache = createCache();
    }

    @Override
    public TypeSerializer<T> get(ClassReference<Object> kClass) {
        NullChecks.checkParameter(kClass, "key");
        return cache.get(ClassMapping.toJavaClass(kClass)).serializer;
    }

    public final ClassValue<CacheEntry<T>> createCache() {
        return new ClassValue<CacheEntry<T>>() {
            @Override
            public CacheEntry<T> computeValue(Class<?> type) {
                NullChecks.checkParameter(type, "type");
                return new CacheEntry<T>(compute.invoke(ClassMapping.toClassReference(type)));
            }
        };
    }
}
