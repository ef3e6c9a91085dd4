/*
 * Named, described group of RunTracker items. addItems appends, so repeated or overlapping lists
 * keep duplicates, and getItems returns the live list, so changes made by callers affect the
 * category.
 */
package com.taltarex.companion;

import java.util.ArrayList;
import java.util.List;

public class PlanCategory {
	private final String name;
	private final String description;

	private final List<RunTracker> items = new ArrayList<RunTracker>();

	public PlanCategory(String name, String description) {
		super();
		this.name = name;
		this.description = description;

	}

	void addItems(List<RunTracker> source)
	{
		items.addAll(source);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<RunTracker> getItems() {
		return items;
	}
}
