package unnamed;

/**
 * DAO of the Group table of the message database.
 * MessageDatabase declares it (getGroupDao); no caller in the tree calls a member of it yet, so it
 * declares none.
 */
public interface GroupDao {
}
