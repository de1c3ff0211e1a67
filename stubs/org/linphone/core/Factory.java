// Stand-in for the Linphone SDK type org.linphone.core.Factory, written for this app's callers:
// only the members they use.
package org.linphone.core;

import android.content.Context;

/** Entry point of the engine: makes the core and the objects handed to it. */
public class Factory {
    private static Factory instance;

    private final LoggingService loggingService = new LoggingService();
    private LogCollectionState logCollectionState = LogCollectionState.Disabled;
    private boolean debugMode;
    private String debugTag;
    private String loggerDomain;

    private Factory() {
    }

    public static synchronized Factory instance() {
        if (instance == null) {
            instance = new Factory();
        }
        return instance;
    }

    public LoggingService getLoggingService() {
        return loggingService;
    }

    public void enableLogCollection(LogCollectionState state) {
        logCollectionState = state;
    }

    public void setDebugMode(boolean enable, String tag) {
        debugMode = enable;
        debugTag = tag;
    }

    public void setLoggerDomain(String domain) {
        loggerDomain = domain;
    }

    /** A configuration for the given file and factory-defaults file; values set on it are kept in memory. */
    public Config createConfigWithFactory(String path, String factoryPath) {
        return new Config(path, factoryPath);
    }

    /** A new, not yet started core with the given configuration. */
    public Core createCoreWithConfig(Config config, Context context) {
        return new Core(config, context);
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, userid, passwd, ha1, realm, domain);
    }

    /** Parses a SIP address; null when the text is not one. */
    public Address createAddress(String address) {
        return Address.parse(address);
    }

    public Transports createTransports() {
        return new Transports();
    }

    public VideoActivationPolicy createVideoActivationPolicy() {
        return new VideoActivationPolicy();
    }

    public Content createContent() {
        return new Content();
    }
}
