/*
 * Immutable AutoValue value for one log upload request: wall-clock and uptime timestamps of the
 * request, client info, a log source given as a number or a name, a QoS tier and the list of log
 * events, all assembled through the nested Builder.
 */
package unnamed;

import com.google.android.datatransport.cct.internal.ClientInfo;
import com.google.android.datatransport.cct.internal.QosTier;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class ClientLogRequest {

  public abstract long getRequestTimeMs();

  public abstract long getRequestUptimeMs();

  public abstract ClientInfo getClientInfo();

  public abstract Integer getLogSource();

  public abstract String getLogSourceName();

  public abstract QosTier getQosTier();

  public abstract List<LogEvent> getLogEvents();

  /**
   * Builders are instances of BatchRequestImpl.Builder, which supplies the abstract setters and
   * build.
   */
  public static Builder newBuilder() {
    return new BatchRequestImpl.Builder();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder setRequestTimeMs(long requestTimeMs);

    public abstract Builder setRequestUptimeMs(long requestUptimeMs);

    public abstract Builder setClientInfo(ClientInfo clientInfo);

    /**
     * Boxes the int into the Integer-typed logSource property; setLogSourceName below forwards the
     * same way, so each set-prefixed setter and its plain-named setter assign the same property.
     */
    public Builder setLogSource(int logSource) {
      return logSource(logSource);
    }

    public abstract Builder logSource(Integer logSource);

    public Builder setLogSourceName(String logSourceName) {
      return logSourceName(logSourceName);
    }

    public abstract Builder logSourceName(String logSourceName);

    public abstract Builder setQosTier(QosTier qosTier);

    public abstract Builder setLogEvents(List<LogEvent> logEvents);

    public abstract ClientLogRequest build();
  }
}
