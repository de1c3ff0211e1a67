package unnamed;

/**
 * DAO of the User table of the message database.
 * MessageDatabase declares it (getUserDao); no caller in the tree calls a member of it yet, so it
 * declares none.
 */
public interface UserDao {
}
