package com.nortalix.bsplayeran;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Narrows a list in place to the entries that every added filter matches.
 */
public class ListFilter {
	private final List<Filter> filters = new ArrayList<Filter>();

	public void addFilter(Filter filter) {
		filters.add(filter);
	}

	public void filter(Selectable<FileEntry> list) {
		Iterator<FileEntry> it = list.iterator();
		while (it.hasNext()) {
			FileEntry entry = it.next();
			for (Filter f : filters) {
				if (!f.matches(entry)) {
					it.remove();
					break;
				}
			}
		}
	}
}
