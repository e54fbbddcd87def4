package config;

/**
 * The type of RequestOptions2.DEFAULT_FACTORY; its callers call no members on it.
 */
public interface Factory {
}
