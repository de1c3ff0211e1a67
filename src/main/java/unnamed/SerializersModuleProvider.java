/*
 * Abstract lookup of contextual and polymorphic serializers, plus a way to replay its
 * registrations into a collector. getContextualDefault supplies a default argument: bit 2 of the
 * mask means the type-argument list was omitted, and it then becomes an empty list.
 */
package unnamed;

import java.util.List;

import kotlinx.serialization.modules.SerializersModuleCollector;

public abstract class SerializersModuleProvider {
    public SerializersModuleProvider(DefaultConstructorMarker marker) {
        this();
    }

    public abstract void collectSerializers(SerializersModuleCollector collector);

    public abstract <T> KSerializer<T> getContextual(KClass<T> kClass, List<? extends KSerializer<?>> typeArgumentsSerializers);

    public static KSerializer getContextualDefault(SerializersModuleProvider provider, KClass kClass, List typeArgumentsSerializers, int mask, Object superCallMarker) {
        // A non-null marker signals a super call with defaults, which is rejected.
        if(superCallMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getContextual");
        }

        if((mask & 2) != 0) {
            typeArgumentsSerializers = CollectionsKt.emptyList();
        }

        return provider.getContextual(kClass, typeArgumentsSerializers);
    }

    public SerializersModuleProvider() {}

    public abstract <T> DeserializationStrategy<? extends T> findPolymorphicDeserializer(KClass<? super T> baseClass, String serializedClassName);
}
