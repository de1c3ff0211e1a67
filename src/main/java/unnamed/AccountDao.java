package unnamed;

/**
 * DAO of the message database, as MessageDatabase names it.
 * MessageDatabase declares it (getAccountDao); no caller uses a member of it, so it declares none.
 */
public interface AccountDao {
}
