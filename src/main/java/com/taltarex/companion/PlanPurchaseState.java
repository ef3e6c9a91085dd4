/*
 * Lists the three purchase states a plan can be in.
 */
package com.taltarex.companion;

public enum PlanPurchaseState {

	PURCHASE_REQURED,
	PENDING,
	AVAILABLE;

}
