package dorberix.verbtex.service;

/**
 * What the git screens do after an update broadcast. Broadcasts carry the int value; a missing
 * value reads as 0, which is Default.
 */
public enum GitAction {
    Default(0),
    StageAllChanges(1),
    DoFetch(2),
    DoFetchAndPrune(3),
    Clone(4);

    private final int value;

    GitAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give Default.
     */
    public static GitAction valueOf(int value) {
        for (GitAction action : values()) {
            if (action.value == value) {
                return action;
            }
        }
        return Default;
    }
}
