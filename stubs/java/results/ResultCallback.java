package results;

/** Stand-in for the framework's result callback: receives one result object. */
public interface ResultCallback {
    void onResult(Object result);
}
