package unnamed;

/**
 * The item a call without an answer body emits on success.
 */
public enum EmptyResult {
    VALUE
}
