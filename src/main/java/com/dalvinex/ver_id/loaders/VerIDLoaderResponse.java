package com.dalvinex.ver_id.loaders;

/**
 * Result of a {@link VerIDLoader}: either the loaded data or the exception that stopped loading.
 * @param <T> Type of the loaded data
 */
public class VerIDLoaderResponse<T> {

    private T result;
    private Exception exception;

    public VerIDLoaderResponse(T result) {
        this.result = result;
    }

    public VerIDLoaderResponse(Exception exception) {
        this.exception = exception;
    }

    /**
     * @return Loaded data, or null if loading failed
     */
    public T getResult() {
        return result;
    }

    /**
     * @return The failure, or null if loading succeeded
     */
    public Exception getException() {
        return exception;
    }
}
