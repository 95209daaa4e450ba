package unnamed;

/**
 * Keeps a Provider in a public final field for later callers.
 */
public final class ProviderHolder implements Factory.Callback<Factory<Object>> {
    public final Provider provider;

    public ProviderHolder(Provider provider) {
        this.provider = provider;
    }
}
