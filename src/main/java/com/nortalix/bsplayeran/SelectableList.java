/*
 * ArrayList implementing Selectable with two plain flags, both starting false. The flags do not
 * affect equality, since equals and hashCode come from ArrayList and compare only elements.
 */
package com.nortalix.bsplayeran;

import java.util.ArrayList;

public class SelectableList<E> extends ArrayList<E> implements Selectable<E> {
    private boolean multiSelect = false;
    private boolean dirty = false;
    @Override
    public boolean getMultiSelect() {
        return multiSelect;
    }

    @Override
    public void setMultiSelect(boolean value) {
        multiSelect = value;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
