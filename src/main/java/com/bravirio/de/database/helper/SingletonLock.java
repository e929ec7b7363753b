/*
 * Holds one SingletonLock instance, created by the private holder class on the first getInstance
 * call; the private constructor and refused clone stop any second copy.
 */
package com.bravirio.de.database.helper;

/**
 * database singleton lock
 */
public class SingletonLock {

    private SingletonLock() {
    }

    public static SingletonLock getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {

        public static final SingletonLock INSTANCE = new SingletonLock();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
