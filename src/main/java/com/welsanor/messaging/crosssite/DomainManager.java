package com.welsanor.messaging.crosssite;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import unnamed.AccountInfo;

/**
 * Class that handles everything to do with cross-site domains.
 */
public final class DomainManager {

    /**
     * All logic lives in Companion, whose methods are static so that Kotlin callers reach them as
     * DomainManager.Companion.x too. The static methods above only delegate to it.
     */
    public static final Companion Companion = new Companion();

    public static final String buildJid(Context context, String name, String serverName) {
        return Companion.buildJid(context, name, serverName);
    }

    public static final String getLocalDomainName(Context context) {
        return Companion.getLocalDomainName(context);
    }

    public static final boolean isLocalServer(Context context, String serverName) {
        return Companion.isLocalServer(context, serverName);
    }

    public static final String getDomainNameForDomain(Context context, String domain) {
        return Companion.getDomainNameForDomain(context, domain);
    }

    public static final String getHostForServer(Context context, String key) {
        return Companion.getHostForServer(context, key);
    }

    public static final boolean hasDomains(Context context) {
        return Companion.hasDomains(context);
    }

    public static final String buildJidWithHost(Context context, String name, String serverName) {
        return Companion.buildJidWithHost(context, name, serverName);
    }

    public static final String buildJidWithDomain(Context context, String name, String domain) {
        return Companion.buildJidWithDomain(context, name, domain);
    }

    public static final class CrossSiteUnavailableException extends Exception {
    }

    public static final class Companion {
        public Companion() {
        }

        //region DOMAINS
        /**
         * Saves mapped domains to local storage.
         * Domains come in a keyName:domainValue format. Each stored in a set.
         */
        public static void setDomains(Context context, HashMap<String, String> domains) {
            // Replaces the whole stored set. Each entry is stored as "name:domain", e.g. {"siteA"
            // -> "a.example.com"} becomes "siteA:a.example.com". Passing an empty map stores an
            // empty set, so getDomainMap throws afterwards.
            SharedPreferences.Editor editor = getEditor(context);
            Set<String> domainKeys = new HashSet<String>();

            for (Map.Entry<String, String> entry : domains.entrySet()) {
                domainKeys.add(entry.getKey() + ":" + entry.getValue());
            }

            editor.putStringSet("com.welsanor.messaging.crosssite.DomainManager.DOMAIN", domainKeys);
            editor.apply();
        }

        /**
         * Returns the mapped out domains as a name:domain key:value hashmap
         * @throws CrossSiteUnavailableException if no domains are saved
         */
        public static HashMap<String, String> getDomainMap(Context context) throws CrossSiteUnavailableException {
            SharedPreferences prefs = getPreferences(context);
            Set<String> domainSet = prefs.getStringSet("com.welsanor.messaging.crosssite.DomainManager.DOMAIN", new HashSet<String>());

            // An absent or empty set is reported as CrossSiteUnavailableException. Callers below
            // catch it and fall back to local values.
            if (domainSet == null || domainSet.size() == 0 || domainSet.isEmpty()) {
                throw new DomainManager.CrossSiteUnavailableException();
            } else {
                HashMap<String, String> domainMap = new HashMap<String, String>();

                for (String domain : domainSet) {
                    // With limit -1 the first part is the name and the second is the domain:
                    // "siteA:a.example.com" gives key "siteA" and value "a.example.com".
                    String key = domain.split(":", -1)[0];
                    String value = domain.split(":", -1)[1];
                    domainMap.put(key, value);
                }
                return domainMap;
            }
        }

        /**
         * Returns conference domain from Map
         * @param key: name of the needed domain
         * @return conference domain
         */
        public static String getConferenceDomain(Context context, String key) {
            try {
                // A mapped key gives "conference." plus its domain. An unknown key, or no saved
                // domains, falls back to the local conference domain.
                return getDomainMap(context).containsKey(key) ? "conference." + getDomainMap(context).get(key) : getDefaultConferenceDomain(context);
            } catch (DomainManager.CrossSiteUnavailableException e) {
                return getDefaultConferenceDomain(context);
            }
        }

        /**
         * Returns default conference domain
         * @return String of default conference domain, for current domain
         */
        public static String getDefaultConferenceDomain(Context context) {
            // Until setLocalHost is called this is "conference.localhost".
            return "conference." + getLocalHost(context);
        }

        /**
         * Returns host for server from map
         * @return String host for particular server
         */
        public static String getHostForServer(Context context, String key) {
            try {
                // An unmapped key, or no saved domains, falls back to the stored local host.
                return getDomainMap(context).containsKey(key) ? String.valueOf(getDomainMap(context).get(key)) : getLocalHost(context);
            } catch (DomainManager.CrossSiteUnavailableException e) {
                return getLocalHost(context);
            }
        }

        /**
         * Checks if this server name is part of domain list
         * @return boolean true if server is on cross site
         */
        public static boolean containsServer(Context context, String serverName) {
            boolean exists = false;
            ArrayList<String> domainKeys = getDomainKeys(context);
            for (String domainName : domainKeys) {
                // Names are matched without regard to case, unlike the map lookups, which are
                // case-sensitive.
                if (domainName.equalsIgnoreCase(serverName)) {
                    exists = true;
                }
            }
            return exists;
        }

        /**
         * Returns the name of the domain mapped to the given domain, with "conference." removed.
         * @return domain name, or an empty string if none
         */
        public static String getDomainNameForDomain(Context context, String domain) {
            // replace removes every "conference." in the string, not only a prefix, e.g.
            // "conference.b.example.com" becomes "b.example.com".
            return getDomainNameForConference(context, domain.replace("conference.", ""));
        }

        /**
         * Returns the name of the domain mapped to the given domain, with "conference." removed.
         * @return domain name, or an empty string if the domain is local or not mapped
         */
        public static String getDomainNameForConference(Context context, String domain) {
            domain = domain.replace("conference.", "");
            String name = "";
            try {
                // A local domain, plain or with the conference prefix, always yields "", even if
                // it appears in the map.
                if (!isLocalDomain(context, domain)) {
                    for (Map.Entry<String, String> entry : getDomainMap(context).entrySet()) {
                        String domainName = entry.getKey();
                        String value = entry.getValue();

                        // If several names map to the same domain, the last one iterated wins.
                        // HashMap iteration order is unspecified.
                        if (Objects.equals(value, domain)) {
                            name = domainName;
                        }
                    }

                }
            } catch (DomainManager.CrossSiteUnavailableException e) {
                return name;
            }

            return name;
        }

        /**
         * Returns the name of the domain that maps to the current user's domain.
         * @return domain name, or an empty string if none
         */
        public static String getLocalDomainName(Context context) {
            String name = "";
            String localDomain = AccountInfo.getDomain(context);
            try {
                for (Map.Entry<String, String> entry : getDomainMap(context).entrySet()) {
                    // Same tie rule as above: among names mapped to the account domain, the last
                    // one iterated wins.
                    if (Objects.equals(entry.getValue(), localDomain)) {
                        name = entry.getKey();
                    }
                }
            } catch (DomainManager.CrossSiteUnavailableException e) {
            }
            return name;
        }

        /**
         * Returns the saved domains.
         * @return ArrayList of domains.
         */
        public static ArrayList<String> getDomainValues(Context context) {
            ArrayList<String> domains = new ArrayList<String>();
            try {
                for (Map.Entry<String, String> entry : getDomainMap(context).entrySet()) {
                    domains.add(entry.getValue());
                }
            } catch (DomainManager.CrossSiteUnavailableException e) {
            }
            return domains;
        }

        /**
         * Returns the names of the saved domains.
         * @return ArrayList of domain names.
         */
        public static ArrayList<String> getDomainKeys(Context context) {
            ArrayList<String> domains = new ArrayList<String>();
            try {
                for (Map.Entry<String, String> entry : getDomainMap(context).entrySet()) {
                    domains.add(entry.getKey());
                }
            } catch (DomainManager.CrossSiteUnavailableException e) {
            }
            return domains;
        }

        /**
         * Checks if any domains are saved.
         * @return true if yes.
         */
        public static boolean hasDomains(Context context) {
            SharedPreferences prefs = getPreferences(context);
            // Unlike getDomainMap, this never throws and returns false for an absent or empty set.
            Set domainSet = prefs.getStringSet("com.welsanor.messaging.crosssite.DomainManager.DOMAIN", new HashSet());
            return domainSet != null && domainSet.size() > 0;
        }
        //endregion


        //region HOSTS

        /**
         * Sets local host.
         * @param localDomain: name of the host
         */
        public static void setLocalHost(Context context, String localDomain) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putString("com.welsanor.messaging.crosssite.DomainManager.LOCAL_HOST", localDomain);
            editor.apply();
        }

        /**
         * Returns local host.
         * @return String with host.
         */
        public static String getLocalHost(Context context) {
            // Returns "localhost" when no host has been saved.
            return String.valueOf(getPreferences(context).getString("com.welsanor.messaging.crosssite.DomainManager.LOCAL_HOST", "localhost"));
        }
        //endregion


        //region BUILDING OUT JIDS BASED ON DOMAIN
        /**
         * Returns the build jid of the requesting person on the conference domain of his server
         * @param name: name of the user
         * @param serverName: name of the needed domain, searches for conference name
         * @return String with jid
         */
        public static String buildJid(Context context, String name, String serverName) {
            return name + "@" + getConferenceDomain(context, serverName);
        }

        /**
         * Returns the build jid of the requesting contact person. Append name of person to domain
         * (i.e name@localhost)
         * @param name name of user
         * @param serverName name of domain requested
         * @return requested jid
         */
        public static String buildJidWithHost(Context context, String name, String serverName) {
            return name + "@" + getHostForServer(context, serverName);
        }

        /**
         * Gives build jid with the name of the given domain.
         */
        public static String buildJidWithDomain(Context context, String name, String domain) {
            // Appends the domain's name, not the domain itself. A local or unmapped domain gives
            // an empty name, so the result is just "user1@".
            return name + "@" + getDomainNameForConference(context, domain);
        }
        //endregion

        // region SHARED PREFS
        /**
         * Returns the working preferences object
         */
        public static SharedPreferences getPreferences(Context context) {
            // This is a separate file from the default preferences used
            // elsewhere.
            SharedPreferences prefs = context.getSharedPreferences("com.welsanor.messaging" +
                    ".crosssite.DomainManager" +
                    ".DOMAIN_SHARED_PREFS", Context.MODE_PRIVATE);
            return prefs;
        }

        /**
         * Returns the editor of working SharedPreference object
         */
        public static SharedPreferences.Editor getEditor(Context context) {
            SharedPreferences.Editor editor = getPreferences(context).edit();
            return editor;
        }
        //endregion


        //region IDENTIFICATION OF GENERAL REASONS
        /**
         * Checks if domain is on the same site as current user
         */
        public static boolean isLocalDomain(Context context, String domain) {
            // Matches the account domain either bare or prefixed with "conference.".
            return Objects.equals(AccountInfo.getDomain(context), domain) || Objects.equals("conference." + AccountInfo.getDomain(context),
                    domain);
        }

        /**
         * Checks is given server is same as current server as user
         * @param serverName: name of the needed server
         */
        public static boolean isLocalServer(Context context, String serverName) {
            // For an unmapped server both sides fall back to the stored local host. Such a server
            // counts as local only when that host equals the account domain.
            return Objects.equals(AccountInfo.getDomain(context), getHostForServer(context, serverName)) || Objects.equals("conference." +
                    AccountInfo.getDomain(context), getConferenceDomain(context, serverName));
        }
        //endregion

    }
}
