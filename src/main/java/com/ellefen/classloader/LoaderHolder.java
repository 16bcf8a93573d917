/*
 * Hands out one shared DllInterfaceClassLoader, created lazily on the first getInstance call.
 */
package com.ellefen.classloader;

/**
 * Singleton holder for {@link DllInterfaceClassLoader}. 
 */
public class LoaderHolder {
    private LoaderHolder() {
    }
    
    /**
     * The JVM initializes this nested class only on first access, so the loader is built exactly
     * once.
     */
    private static class InstanceHolder {
        private final static DllInterfaceClassLoader instance = new DllInterfaceClassLoader();
    }
    
    public static DllInterfaceClassLoader getInstance() {
        return InstanceHolder.instance;
    }
}
