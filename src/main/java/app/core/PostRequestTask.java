package app.core;

import java.util.Map;

/**
 * The step of a task chain that posts a body to a path of the app's server once the step before
 * it (the login) is done, and goes on with the server's answer.
 */
public final class PostRequestTask implements Task.Continuation {
    private final RemoteApi api;
    private final String path;
    private final Class resultClass;
    private final Map<String, String> query;
    private final Object body;
    private final Class bodyClass;

    public PostRequestTask(RemoteApi api, String path, Class resultClass, Map<String, String> query, Object body, Class bodyClass) {
        this.api = api;
        this.path = path;
        this.resultClass = resultClass;
        this.query = query;
        this.body = body;
        this.bodyClass = bodyClass;
    }

    @Override
    public final Object apply(Object value) {
        return api.request(path, query, body, bodyClass, resultClass);
    }
}
