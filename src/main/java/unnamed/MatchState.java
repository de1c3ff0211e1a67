/*
 * Holds one frame of a backtracking matcher: a pattern, a count, start and end positions, and two
 * undo logs. recordTriple saves a cursor's range and recordPair saves an int-array slot; restore
 * writes these back newest first and empties both logs. Log nodes form doubly linked chains that
 * survive restore and rewind, so later records refill the same nodes instead of allocating new
 * ones. States link through prevState and nextState, and rewind clears a run of them.
 */
package unnamed;

/**
 * Backtracking state that keeps undo logs of cursor ranges and integer values.
 */
public class MatchState {

    public MatchState prevState;
    public MatchState nextState;
    public jregex.b pattern;
    public int count;
    public int startPos;
    public int endPos;

    /**
     * Head of the reusable triple-node chain; it is never cleared, so its nodes survive restore
     * and rewind.
     */
    public MatchState.SlotRangeNode freeTriples;
    /**
     * Newest node in use, or null when the log is empty; any nodes after it in the chain are free
     * for reuse.
     */
    public MatchState.SlotRangeNode recordedTriples;
    public MatchState.IndexValueNode freePairs;
    public MatchState.IndexValueNode recordedPairs;
    /**
     * Set by either record call and cleared by restore and rewind, so it is true only while a log
     * may hold entries.
     */
    public boolean recording;

    // Writes the recorded ranges and values back, newest first, and clears the logs.
    public static final void restore(MatchState state, TextCursor[] cursors, int[] stackIntsMin) {
        // Walking newest to oldest means the earliest save of a slot is written last and wins;
        // e.g. if slot 3 was saved as 5 and later as 7, the cursor ends with 5.
        for(MatchState.SlotRangeNode triple = state.recordedTriples; triple != null; triple = triple.previous) {
            TextCursor cursor = cursors[triple.slot];
            cursor.start = triple.start;
            cursor.end = triple.end;
        }

        for(MatchState.IndexValueNode pair = state.recordedPairs; pair != null; pair = pair.previous) {
            stackIntsMin[pair.index] = pair.value;
        }

        state.recordedTriples = null;
        state.recordedPairs = null;
        state.recording = false;
    }

    // Appends an index/value pair to the log, reusing nodes left from earlier runs.
    public static final void recordPair(MatchState state, int index, int value) {
        state.recording = true;
        MatchState.IndexValueNode current = state.recordedPairs;
        MatchState.IndexValueNode node;
        // With an empty log, recording starts again at the chain head, which is allocated on first
        // use.
        if (current == null) {
            node = state.freePairs;
            if (node == null) {
                node = new MatchState.IndexValueNode();
                state.recordedPairs = node;
                state.freePairs = node;
            }
        } else {
            // Otherwise the node after the newest one is used, and a new node is appended only
            // when the chain runs out.
            node = current.next;
            if (node == null) {
                node = new MatchState.IndexValueNode();
                current.next = node;
                node.previous = current;
            }
        }
        node.index = index;
        node.value = value;
        state.recordedPairs = node;
    }

    // Appends the cursor's current range to the log, reusing nodes left from earlier runs.
    public static final void recordTriple(MatchState state, int slot, TextCursor cursor) {
        state.recording = true;
        MatchState.SlotRangeNode current = state.recordedTriples;
        MatchState.SlotRangeNode node;
        if (current == null) {
            node = state.freeTriples;
            if (node == null) {
                node = new MatchState.SlotRangeNode();
                state.recordedTriples = node;
                state.freeTriples = node;
            }
        } else {
            node = current.next;
            if (node == null) {
                node = new MatchState.SlotRangeNode();
                current.next = node;
                node.previous = current;
            }
        }
        node.slot = slot;
        node.start = cursor.start;
        node.end = cursor.end;
        state.recordedTriples = node;
    }

    // Clears this state; keeps up to depth following states linked, detaching the rest.
    public final void rewind(int depth) {
        this.pattern = null;
        this.count = 0;
        this.endPos = 0;
        this.startPos = 0;
        this.recordedTriples = null;
        this.recordedPairs = null;
        this.recording = false;
        MatchState next = this.nextState;
        // depth counts how many following states are also cleared: depth 1 clears the next state
        // and unlinks the one after it, while depth 0 or less unlinks the next state at once.
        if (next != null) {
            if (depth > 0) {
                next.rewind(depth - 1);
            } else {
                this.nextState = null;
                next.prevState = null;
            }
        }
    }

    public static class SlotRangeNode {
        public MatchState.SlotRangeNode next;
        public MatchState.SlotRangeNode previous;
        public int slot;
        public int start;
        public int end;

        public SlotRangeNode() {
        }
    }

    public static class IndexValueNode {
        public MatchState.IndexValueNode next;
        public MatchState.IndexValueNode previous;
        public int index;
        public int value;

        public IndexValueNode() {
        }
    }
}
