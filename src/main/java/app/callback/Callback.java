package app.callback;

/**
 * Callback that runs an action with no arguments and no result.
 *
 * @param <T> type parameter of the callback
 */
public interface Callback<T> {

    /**
     * Runs the callback action with no arguments and no return value.
     */
    void run();
}
