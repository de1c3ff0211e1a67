package unnamed;

/**
 * DAO of the message database, as MessageDatabase names it.
 * MessageDatabase declares it (getSelectedMessageDao); no caller in the tree calls a member of it yet, so it
 * declares none.
 */
public interface SelectedMessageDao {
}
