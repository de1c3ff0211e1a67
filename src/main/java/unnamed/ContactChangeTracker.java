package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * Connects a contact manager to a callback through an observer that is registered when the tracker
 * is created.
 */
public final class ContactChangeTracker
{
	
	/** The callback. */
	public ContactEvents.ContactCallback callback;
	
	/** The manager. */
	public ContactManager manager;
	
	/** The tracked ids. */
	public Set<String> trackedIds;
	
	/** The observer. */
	public ContactObserver observer;
	
	/**
	 * Instantiates a new contact change tracker.
	 *
	 * @param manager the manager
	 * @param callback the callback
	 */
	public ContactChangeTracker(ContactManager manager, ContactEvents.ContactCallback callback)
	{
		super();
		this.callback = callback;
		this.manager = manager;
		this.observer = new ContactObserver(this);
		// The observer is registered on the manager during construction, before any id is tracked.
		this.manager.addObserver(this.observer);
		
		// The set starts empty.
		this.trackedIds = new HashSet<>();
	}

	/**
	 * Gets the callback of the given tracker.
	 *
	 * @param tracker the tracker
	 * @return the callback
	 */
	public static ContactEvents.ContactCallback getCallback(ContactChangeTracker tracker)
	{
		// Static accessor so the observer can reach the tracker's callback.
		return tracker.callback;
	}
}
