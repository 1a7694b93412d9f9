/*
 * Holds the exception types for errors the server sends back; the private constructor keeps this
 * holder from being instantiated.
 */
package errors;

/**
 * Errors the company server reports as answers to requests.
 */
public final class ApiErrors {
    private ApiErrors() {
    }

    /**
     * The request needs the client's e-mail, and the client has none.
     */
    public static class NoMailException extends Exception {
        public NoMailException(String message) {
            super(message);
        }
    }
}
