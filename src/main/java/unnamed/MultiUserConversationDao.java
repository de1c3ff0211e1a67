package unnamed;

/**
 * DAO of the MultiUserConversation table (user uid to conversation uid links).
 * MessageDatabase declares it (getMultiUserConversationDao); no caller in the tree calls a member of it yet, so it
 * declares none.
 */
public interface MultiUserConversationDao {
}
