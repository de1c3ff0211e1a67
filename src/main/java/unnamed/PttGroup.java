package unnamed;

import com.welsanor.protobuf.InteamProtos;

/**
 * A push-to-talk group: its id, its name and how it is reached. RootApplication holds the group
 * currently selected for talking.
 */
public class PttGroup {

    public final String id;
    public final String name;
    public final InteamProtos.Group.GroupType type;

    public PttGroup(String id, String name, InteamProtos.Group.GroupType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }
}
