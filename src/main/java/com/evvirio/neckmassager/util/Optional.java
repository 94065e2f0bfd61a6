package com.evvirio.neckmassager.util;

/**
 * A value that may be missing. get() returns null when empty.
 */
public class Optional<T> {
    private final T mValue;

    private Optional(T value) {
        mValue = value;
    }

    public static <T> Optional<T> empty() {
        return new Optional<>(null);
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public T get() {
        return mValue;
    }

    public boolean isEmpty() {
        return mValue == null;
    }

    public boolean isNonempty() {
        return mValue != null;
    }
}
