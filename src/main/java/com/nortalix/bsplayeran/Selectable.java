/*
 * List type that also carries a multi-select flag and a dirty flag.
 */
package com.nortalix.bsplayeran;

import java.util.List;

public interface Selectable<E> extends List<E> {
    public void setMultiSelect(boolean value);
    public boolean getMultiSelect();
    public void setDirty(boolean dirty);
    public boolean isDirty();
}
