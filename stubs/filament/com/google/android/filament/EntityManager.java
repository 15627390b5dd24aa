// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

public class EntityManager {
    private static final EntityManager IO = new EntityManager();
    private int ultima;
    public static EntityManager get() { return IO; }
    public synchronized int create() { return ++ultima; }
    public void destroy(int entity) { }
}
