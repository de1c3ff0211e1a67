package unnamed;

/**
 * A number status of the settings server (the "status" objects of its schedule responses): its id,
 * display name and description. The no-argument form, with all three empty, stands for a status
 * the response did not describe.
 */
public class CallStatus {

    private String id;
    private String name;
    private String description;

    public CallStatus() {
        this("", "", "");
    }

    public CallStatus(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
