package com.welsanor.protobuf;

/**
 * The push-to-talk protocol's message model. No .proto file is in the tree, so this holds by hand
 * only what the app uses: the kind of a talk group.
 */
public final class InteamProtos {

    private InteamProtos() {
    }

    public static final class Group {

        private Group() {
        }

        /** How a talk group is reached; the app's groups go over the internet. */
        public enum GroupType {
            INTERNET
        }
    }
}
