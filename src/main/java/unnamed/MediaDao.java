package unnamed;

/**
 * DAO of the message database, as MessageDatabase names it.
 * MessageDatabase declares it (getMediaDao); no caller in the tree calls a member of it yet, so it
 * declares none.
 */
public interface MediaDao {
}
