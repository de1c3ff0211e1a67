/*
 * Registers one field-by-field encoder for rollout assignments with an encoder registry. configure
 * must run on a registry before that registry can encode these objects. One encoder instance
 * serves both the interface and its implementation class, so either type writes the same five
 * named fields.
 */
package unnamed;

import java.io.IOException;

public final class EncoderConfig implements Configurator {
    public static final Configurator INSTANCE = new EncoderConfig();

    public static final class RolloutAssignmentEncoder implements ObjectEncoder<RolloutAssignment> {
        public static final RolloutAssignmentEncoder INSTANCE = new RolloutAssignmentEncoder();
        public static final FieldDescriptor ROLLOUT_ID = FieldDescriptor.of("rolloutId");
        public static final FieldDescriptor VARIANT_ID = FieldDescriptor.of("variantId");
        public static final FieldDescriptor PARAMETER_KEY = FieldDescriptor.of("parameterKey");
        public static final FieldDescriptor PARAMETER_VALUE = FieldDescriptor.of("parameterValue");
        public static final FieldDescriptor TEMPLATE_VERSION = FieldDescriptor.of("templateVersion");

        @Override
        public void encode(RolloutAssignment assignment, ObjectEncoderContext context) throws IOException {
            context.add(ROLLOUT_ID, assignment.getRolloutId());
            context.add(VARIANT_ID, assignment.getVariantId());
            context.add(PARAMETER_KEY, assignment.getParameterKey());
            context.add(PARAMETER_VALUE, assignment.getParameterValue());
            // templateVersion is written with addLong as a numeric field, while the other four
            // fields go through the generic add.
            context.addLong(TEMPLATE_VERSION, assignment.getTemplateVersion());
        }
    }

    @Override
    public void configure(EncoderRegistry<?> registry) {
        RolloutAssignmentEncoder rolloutAssignmentEncoder = RolloutAssignmentEncoder.INSTANCE;
        // Both classes are registered, so the encoder is found whether the registry is asked about
        // the interface or the implementation class.
        registry.registerEncoder(RolloutAssignment.class, rolloutAssignmentEncoder);
        registry.registerEncoder(RolloutAssignmentImpl.class, rolloutAssignmentEncoder);
    }
}
