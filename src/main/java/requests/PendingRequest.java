/*
 * Keeps a ready-built Single and hands back that same instance from execute, adding no scheduling
 * or retry.
 */
package requests;

import io.reactivex.Single;

/**
 * A server request kept until it can run (for example, until the client is authorized).
 */
public class PendingRequest<T> {
    private final Single<T> request;

    public PendingRequest(Single<T> request) {
        this.request = request;
    }

    public Single<T> execute() {
        return request;
    }
}
