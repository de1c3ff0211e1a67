/*
 * Immutable AutoValue pairing a Crashlytics report with its session id and a report file; create
 * builds it through CrashReportEntryImpl.
 */
package unnamed;

import com.google.auto.value.AutoValue;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.io.File;

@AutoValue
public abstract class CrashReportEntry {

  public abstract CrashlyticsReport getReport();

  public abstract String getSessionId();

  public abstract File getReportFile();

  public static CrashReportEntry create(CrashlyticsReport report, String sessionId, File reportFile) {
    return new CrashReportEntryImpl(report, sessionId, reportFile);
  }
}
