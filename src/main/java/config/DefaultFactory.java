package config;

/**
 * The default Factory (RequestOptions2.DEFAULT_FACTORY).
 */
public class DefaultFactory implements Factory {
}
