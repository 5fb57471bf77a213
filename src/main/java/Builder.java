/**
 * Holds one hook, reset, whose body does nothing when called.
 */
public final class Builder {
    public static final void reset() {
    }
}
