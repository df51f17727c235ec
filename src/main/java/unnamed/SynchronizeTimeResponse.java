package unnamed;

/**
 * The name of the server time field of the time synchronisation response.
 */
public final class SynchronizeTimeResponse {
    private String serverTime = "SERVERTIME";

    public final void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }
}
