package com.taltarex.companion;

/**
 * A plan instance read from a plan's planLink element: its name, its order within the program
 * and its unique code.
 */
public class PlanInstanceDef {
	private final String name;
	private final int order;
	private final String code;

	public PlanInstanceDef(String name, int order, String code) {
		this.name = name;
		this.order = order;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	public String getCode() {
		return code;
	}
}
