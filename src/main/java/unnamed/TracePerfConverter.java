package unnamed;

import com.google.firebase.perf.metrics.Counter;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.session.PerfSession;
import com.google.firebase.perf.v1.h;
import com.google.firebase.perf.v1.i;

import java.util.Arrays;
import java.util.List;

/**
 * Converts a {@link Trace} into its protobuf message.
 */
public class TracePerfConverter
{
    public final Trace trace;

    public TracePerfConverter(Trace trace)
    {
        this.trace = trace;
    }

    /**
     * Builds the protobuf message with the counters, subtraces, attributes and sessions of the trace.
     *
     * @return A {@link com.google.firebase.perf.v1.i} instance.
     */
    public i buildTraceProto()
    {
        i.b protoBuilder = i.O0().Y(trace.e())
                .W(trace.g().e())
                .X(trace.g().d(trace.d()));

        for (Counter counter: trace.c().values())
        {
            protoBuilder.U(counter.b(), counter.a());
        }

        List<Trace> subtraces = trace.h();
        if (!subtraces.isEmpty())
        {
            // Each subtrace gets its own converter, so nested subtraces stay nested in the
            // message. Depth follows the trace tree.
            for(Trace subtrace: subtraces)
            {
                //Convert the subtrace, then add it as a subtrace of this trace.
                protoBuilder.R(new TracePerfConverter(subtrace).buildTraceProto());
            }
        }

        protoBuilder.T(trace.getAttributes());

        h[] sessions = PerfSession.b(trace.f());

        // When PerfSession.b returns null, the message is built without sessions instead of
        // failing.
        if (sessions != null)
            protoBuilder.O(Arrays.asList(sessions));

        return protoBuilder.e();
    }
}
