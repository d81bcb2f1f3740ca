package functions;

/** Stand-in for the framework's deferred value: get() runs the work and returns its result. */
public interface ValueSupplier {
    Object get();
}
