package unnamed

/**
 * In-memory cache of the announcement history, per key (the username followed by the missed-only
 * flag): the loaded list, how many pages of it were loaded and how many the server has.
 */
class AnnouncementHistoryStore private constructor() {

    private val lists = HashMap<String, ArrayList<AnnouncementHistory>>()
    private val pages = HashMap<String, Int>()
    private val totalPages = HashMap<String, Int>()

    /**
     * The cached list for the key; an empty list is created and kept on first use, so callers may
     * fill it in place.
     */
    @Synchronized
    fun getList(key: String): ArrayList<AnnouncementHistory> = lists.getOrPut(key) { ArrayList() }

    @Synchronized
    fun saveList(key: String, list: ArrayList<AnnouncementHistory>) {
        lists[key] = list
    }

    @Synchronized
    fun getPage(key: String): Int = pages[key] ?: 0

    @Synchronized
    fun setPage(key: String, page: Int) {
        pages[key] = page
    }

    @Synchronized
    fun getTotalPages(key: String): Int = totalPages[key] ?: 0

    @Synchronized
    fun setTotalPages(key: String, total: Int) {
        totalPages[key] = total
    }

    companion object {
        private val instance = AnnouncementHistoryStore()

        @JvmStatic
        fun getInstance(): AnnouncementHistoryStore = instance
    }
}
