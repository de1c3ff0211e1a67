package unnamed;

import com.welsanor.protobuf.InteamProtos;

/**
 * A push-to-talk group: its id (the one-byte channel, in hex, that its packets carry), its name and
 * how it is reached: the multicast address and port its members send to and listen on. RootApplication
 * holds the group currently selected for talking; a group without an address is heard nowhere.
 */
public class PttGroup {

    public final String id;
    public final String name;
    public final InteamProtos.Group.GroupType type;
    public final String address;
    public final int port;

    public PttGroup(String id, String name, InteamProtos.Group.GroupType type) {
        this(id, name, type, null, 0);
    }

    public PttGroup(String id, String name, InteamProtos.Group.GroupType type, String address, int port) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.address = address;
        this.port = port;
    }
}
