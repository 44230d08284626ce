// Stand-in for the platform's hidden Predicate interface, which ACRA 4.9.2 uses and Android 15's classes no longer hold.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
