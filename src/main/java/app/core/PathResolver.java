/*
 * Resolves a name and a path for a path under a given root.
 */
package app.core;

public interface PathResolver {

    String resolveName(String rootPath, String path);


    String resolvePath(String rootPath, String path);
}
