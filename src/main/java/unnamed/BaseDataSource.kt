package unnamed

import android.app.Application

/**
 * Base of the app's local data sources, each made for the application whose stores it reads and
 * writes.
 */
abstract class BaseDataSource(application: Application)
