/*
 * Predicate: matches reports whether an object passes.
 */
package com.nortalix.bsplayeran;

public interface Filter {
    boolean matches(Object object);
}
