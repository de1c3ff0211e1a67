/*
 * Declares the data operations for virtual meetings, most of them suspending functions that take a
 * Continuation and return Object so they can complete later. DefaultImpls gives fallback bodies
 * for clear and getVirtualMeetingById. It also provides the masked $default helpers, which
 * substitute default arguments before calling the real method on the given repository.
 */
package com.welsanor.virtualmeeting.data.source;

import com.welsanor.virtualmeeting.data.model.VirtualMeeting;
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType;

import java.util.List;

import kotlin.Pair;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import unnamed.VirtualMeetingCallTo;

public interface VirtualMeetingRepository {
    void clear();

    Object virtualMeetingDelete(List<String> list, Boolean bool, Continuation<? super List<Pair<String, Boolean>>> continuation);

    Object saveVirtualMeeting(VirtualMeeting virtualMeeting, Continuation<? super VirtualMeeting> continuation);

    Object fetchCount(Continuation<? super VirtualMeetingCallTo> continuation);

    Object getVirtualMeetingsByType(String str, VirtualMeetingType virtualMeetingType, Continuation<? super List<VirtualMeeting>> continuation);

    VirtualMeeting getVirtualMeetingById(String str);

    Object updateVirtualMeeting(VirtualMeeting virtualMeeting, Continuation<? super VirtualMeeting> continuation);

    Object virtualMeetingExists(String str, Continuation<? super Boolean> continuation);

    Object virtualMeetingList(int i, int i2, String str, VirtualMeetingType virtualMeetingType, Integer num, Continuation<? super List<VirtualMeeting>> continuation);

    Object virtualMeetingGet(String str, boolean z, Integer num, Continuation<? super VirtualMeeting> continuation);

    public static final class DefaultImpls {
        public static void clear(VirtualMeetingRepository $this) {
        }

        public static VirtualMeeting getVirtualMeetingById(VirtualMeetingRepository virtualMeetingRepository, String id) {
            Intrinsics.checkNotNullParameter(id, "id");
            // The fallback lookup checks the id for null and then always returns null, so no
            // meeting is found unless an implementation overrides it.
            return null;
        }

        public static Object virtualMeetingList$default(VirtualMeetingRepository virtualMeetingRepository, int i, int i2, String str, VirtualMeetingType virtualMeetingType, Integer num, Continuation continuation, int i3, Object obj) {
            // A non-null last argument marks a super call with default arguments, which the throw
            // below rejects.
            if (obj == null) {
                // Each set bit in i3 swaps in a default: i becomes 0, i2 Integer.MAX_VALUE, str
                // null, the type ON_GOING and num null; for example i3 = 3 replaces only i and i2
                // and keeps the rest.
                return virtualMeetingRepository.virtualMeetingList((i3 & 1) != 0 ? 0 : i, (i3 & 2) != 0 ? Integer.MAX_VALUE : i2, (i3 & 4) != 0 ? null : str, (i3 & 8) != 0 ? VirtualMeetingType.ON_GOING : virtualMeetingType, (i3 & 16) != 0 ? null : num, (Continuation<? super List<VirtualMeeting>>) continuation);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: virtualMeetingList");
        }

        public static Object virtualMeetingGet$default(VirtualMeetingRepository virtualMeetingRepository, String str, boolean z, Integer num, Continuation continuation, int i, Object obj) {
            if (obj == null) {
                // Bit 2 defaults z to false and bit 4 defaults num to null; bit 1 is never
                // checked, so str is always passed through.
                if ((i & 2) != 0) {
                    z = false;
                }
                return virtualMeetingRepository.virtualMeetingGet(str, z, (i & 4) != 0 ? null : num, (Continuation<? super VirtualMeeting>) continuation);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: virtualMeetingGet");
        }

        public static Object virtualMeetingDelete$default(VirtualMeetingRepository virtualMeetingRepository, List list, Boolean bool, Continuation continuation, int i, Object obj) {
            if (obj == null) {
                // Only bit 2 is checked, defaulting bool to null; list is always passed as given.
                if ((i & 2) != 0) {
                    bool = null;
                }
                return virtualMeetingRepository.virtualMeetingDelete(list, bool, continuation);
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: virtualMeetingDelete");
        }
    }
}
