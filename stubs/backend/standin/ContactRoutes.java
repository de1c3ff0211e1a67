package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import standin.RestBackend.Reply;

/**
 * The REST stand-in's paths for phonebook, corporate contacts, favorites: state and handlers. The
 * phonebook holds the phone system's extensions (record type "Site", in the department tree) and
 * each user's own contacts (record type "User", owned by the user's extension); favorites are kept
 * per user.
 */
final class ContactRoutes {
    private static final String APP = "frsipacute";
    /** The fields a contact is created or edited with. */
    private static final String[] FIELDS = {"firstname", "lastname", "firstname_p", "lastname_p", "othername",
            "nametitle", "phone_number", "mobile_number", "other_number", "sms_number", "fax", "email", "company",
            "jobTitle", "department", "location"};

    /** Entry id -> phonebook entry, as the app reads it. */
    private final Map<String, JSONObject> phonebook = new LinkedHashMap<>();
    /** The department tree: id, name, children. */
    private final JSONArray groups = new JSONArray();
    /** Extension -> the entry ids the user marked favorite. */
    private final Map<String, List<String>> favorites = new LinkedHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(100);

    void register(RestBackend backend) {
        try {
            seed();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        backend.on("v2/get/" + APP + "/phonebook", call -> signedIn(backend, call, user ->
                Reply.json(new JSONObject().put("contacts", visible(user, "")).put("groups", groups))));
        backend.on("get/" + APP + "/phonebook", call -> signedIn(backend, call, user -> Reply.json(visible(user, ""))));
        backend.on("get/" + APP + "/phonebook/view/list", call -> signedIn(backend, call, user ->
                Reply.json(new JSONObject().put("list", visible(user, "")))));
        backend.on("get/phonebook/corporatephonebook/view/list", call -> signedIn(backend, call, user ->
                Reply.json(new JSONObject().put("list", visible(null, call.field("query"))))));
        backend.on("get/" + APP + "/phonebook/([^/]+)", call -> signedIn(backend, call, user -> {
            JSONObject entry = phonebook.get(call.groups.get(0));
            return entry == null ? Reply.status(404, new JSONObject().put("success", false)) : Reply.json(entry);
        }));
        backend.on("post/" + APP + "/phonebook/?", call -> signedIn(backend, call, user -> {
            JSONObject entry = entry(String.valueOf(nextId.getAndIncrement()), "User", user.extension, -1);
            fill(entry, call);
            synchronized (this) {
                phonebook.put(entry.getString("id"), entry);
            }
            return Reply.json(new JSONObject().put("success", true).put("contact", entry));
        }));
        backend.on("put/" + APP + "/phonebook/([^/]+)", call -> signedIn(backend, call, user -> {
            JSONObject entry = owned(user, call.groups.get(0));
            if (entry == null) {
                return Reply.json(new JSONObject().put("success", false));
            }
            fill(entry, call);
            return Reply.json(new JSONObject().put("success", true));
        }));
        backend.on("delete/" + APP + "/phonebook/([^/]+)", call -> signedIn(backend, call, user -> {
            boolean deleted = owned(user, call.groups.get(0)) != null;
            synchronized (this) {
                phonebook.remove(deleted ? call.groups.get(0) : "");
            }
            return Reply.json(new JSONObject().put("success", deleted));
        }));
        backend.on("get/frsipswitchboard/frsipswitchboard/favoritebuddies", call -> signedIn(backend, call, user -> {
            JSONArray list = new JSONArray();
            synchronized (this) {
                for (String id : favorites.getOrDefault(user.extension, List.of())) {
                    JSONObject entry = phonebook.get(id);
                    if (entry != null) {
                        list.put(new JSONObject().put("bookid", id).put("type", "local").put("group", "")
                                .put("displayData", entry));
                    }
                }
            }
            return Reply.json(new JSONObject().put("favoriteData", list));
        }));
        // The app sends its whole favorite list; the server keeps the ids of entries it knows.
        backend.on("put/frsipswitchboard/frsipswitchboard/favoritebuddies", call -> signedIn(backend, call, user -> {
            JSONArray sent = new JSONArray(call.field("favoriteData"));
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < sent.length(); i++) {
                String id = sent.getJSONObject(i).optString("bookid");
                if (phonebook.containsKey(id)) {
                    ids.add(id);
                }
            }
            synchronized (this) {
                favorites.put(user.extension, ids);
            }
            return Reply.json(new JSONObject().put("success", true));
        }));
    }

    private void seed() throws Exception {
        JSONObject sales = group(1, "Sales").put("children", new JSONArray().put(group(3, "Sales East")));
        groups.put(sales).put(group(2, "Support"));
        add(entry("1", "Site", "", 1), "Alice", "Adams", "201", "alice", "Sales", "Osaka");
        add(entry("2", "Site", "", 3), "Bob", "Brown", "202", "bob", "Sales East", "Kobe")
                .put("mobile_number", "+81901112222").put("jobTitle", "Account manager");
        add(entry("3", "Site", "", 2), "Carol", "Clark", "203", "carol", "Support", "Tokyo")
                .put("nametitle", "Dr.").put("lastname_p", "Kuraku");
        add(entry("4", "Site", "", 2), "Dave", "Dunn", "204", "dave", "Support", "Nagoya");
        add(entry("5", "Site", "", 1), "Erin", "Evans", "205", "erin", "Sales", "Sapporo");
        add(entry("6", "User", "201", -1), "Frank", "Fischer", "+81335550101", "", "", "Yokohama")
                .put("company", "Fischer Supplies");
    }

    private static JSONObject group(int id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("description", "").put("children", new JSONArray());
    }

    private static JSONObject entry(String id, String recordType, String owner, int group) throws Exception {
        JSONObject entry = new JSONObject().put("id", id).put("im_user", "").put("recordType", recordType)
                .put("recordOwner", owner).put("group", group).put("isFavorite", false);
        for (String field : FIELDS) {
            entry.put(field, "");
        }
        return entry;
    }

    /** An entry; an extension's chat user is its number, as the signed-in user's own is. */
    private JSONObject add(JSONObject entry, String first, String last, String number, String mailName,
            String department, String location) throws Exception {
        entry.put("firstname", first).put("lastname", last).put("phone_number", number)
                .put("im_user", mailName.isEmpty() ? "" : number).put("department", department).put("location", location)
                .put("email", mailName.isEmpty() ? "" : mailName + "@example.test");
        phonebook.put(entry.getString("id"), entry);
        return entry;
    }

    private static void fill(JSONObject entry, RestBackend.Call call) throws Exception {
        for (String field : FIELDS) {
            String value = call.field(field);
            entry.put(field, value == null ? "" : value);
        }
    }

    /** The user's own entry with the id, or null. */
    private synchronized JSONObject owned(RestBackend.User user, String id) {
        JSONObject entry = phonebook.get(id);
        return entry != null && user.extension.equals(entry.optString("recordOwner")) ? entry : null;
    }

    /**
     * The entries a user sees, the extensions and the user's own (the extensions alone for null),
     * whose name or number contains the query.
     */
    private synchronized JSONArray visible(RestBackend.User user, String query) {
        String key = query == null ? "" : query.toLowerCase();
        JSONArray list = new JSONArray();
        for (JSONObject entry : phonebook.values()) {
            String owner = entry.optString("recordOwner");
            boolean mine = user != null && user.extension.equals(owner);
            String text = (entry.optString("firstname") + " " + entry.optString("lastname") + " "
                    + entry.optString("phone_number")).toLowerCase();
            if ((owner.isEmpty() || mine) && text.contains(key)) {
                list.put(entry);
            }
        }
        return list;
    }

    private interface SignedInHandler {
        Reply handle(RestBackend.User user) throws Exception;
    }

    private static Reply signedIn(RestBackend backend, RestBackend.Call call, SignedInHandler handler) throws Exception {
        RestBackend.User user = call.user(backend);
        return user == null ? RestBackend.unauthorized() : handler.handle(user);
    }
}
