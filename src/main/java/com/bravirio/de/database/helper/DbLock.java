/*
 * Holds one DbLock instance, created by the holder class on the first getInstance call; the stores
 * synchronize on it, and clone is refused.
 */
package com.bravirio.de.database.helper;

/**
 * Database Lock
 */
public class DbLock {

    private DbLock() {
    }

    public static DbLock getInstance() {
        return InstanceHolder.INSTANCE;
    }

    static class InstanceHolder {

        public static final DbLock INSTANCE = new DbLock();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

}
