/*
 * Unchecked exception that AppInitializer throws when a startup class can't be found or a
 * component fails to build or post.
 */
package app.startup;

public final class StartupException extends RuntimeException {

    public StartupException() {
        super();
    }

    public StartupException(String message) {
        super(message);
    }

    public StartupException(Throwable throwable) {
        super(throwable);
    }
}
