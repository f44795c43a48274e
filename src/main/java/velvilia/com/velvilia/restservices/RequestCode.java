package velvilia.com.velvilia.restservices;

/**
 * Request codes of the shared services, matching the codes their callers listen for.
 */
public enum RequestCode {
    /**
     * Values must stay distinct, since listeners tell replies apart by them.
     */
    ON_OFF_DUTY(1),
    START_TRIP(5),
    LOGIN_CODE(101);

    private final int value;

    RequestCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
