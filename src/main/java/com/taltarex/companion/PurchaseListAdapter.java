/*
 * Adapter for the purchase screen's list, mixing two row kinds. PlanPurchase2 rows get a buy
 * button and price text; PlanItem rows get a select button. The screen's selectMode picks the
 * controls: select mode shows the price text and select buttons and hides buy buttons, otherwise
 * the reverse. Clicks go to BuyButtonListener and ProgramSelectListener.
 */
package com.taltarex.companion;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

class PurchaseListAdapter extends ArrayAdapter<Object> {
	final Purchase purchase;

	public PurchaseListAdapter(Purchase purchase2, Context appContext,
			Object[] objects) {
		super(appContext, R.layout.purchase_item_layout, objects);
		this.purchase = purchase2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 for PlanPurchase2 and 0 for everything else; this matches the two layouts, so a
		// recycled row view is only reused for the same kind.
		if (getItem(position) instanceof PlanPurchase2) {
			return 1;
		}
		else {
			return 0;
		}

	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		// Rows are inflated with a null parent, so layout parameters on a row's root element are
		// not applied.
		final LayoutInflater inflater = LayoutInflater.from(this.purchase);
		final Object purchase = getItem(i);
		if (purchase instanceof PlanPurchase2) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.purchase_buy_item_layout, null, false);
			}

			final PlanPurchase2 planPurchase = (PlanPurchase2) purchase;

			TextView name = (TextView) convertView.findViewById(R.id.puchaseItemText);
			name.setText(planPurchase.planId);
			name.setTag(planPurchase.timestamp);

			Button btn = (Button) convertView.findViewById(R.id.buttonBuy);
			TextView pricePlaceholderText = (TextView) convertView
					.findViewById(R.id.pricePlaceholderText);

			btn.setTag(planPurchase);

			// planCode holds the store price text set by InventoryResultListener; "UNAVAILABLE"
			// marks a removed plan and gives a disabled "Removed" button.
			if (planPurchase.planCode.equals("UNAVAILABLE")) {
				btn.setText("Removed");
				btn.setEnabled(false);
				pricePlaceholderText.setText("Removed");
			}
			else {
				btn.setText("Buy: " + planPurchase.planCode);

				pricePlaceholderText.setText("" + planPurchase.planCode);
				btn.setOnClickListener(new BuyButtonListener(this));
				// Owning unlimited overrides each row's own state, so every plan shows as
				// purchased.
				PlanPurchaseState purchaseStatus =
						this.purchase.unlimitedOwned ? PlanPurchaseState.AVAILABLE
								: planPurchase.state;

				switch (purchaseStatus) {

				case PENDING:
					btn.setEnabled(false);
					btn.setTextColor(Color.rgb(128, 128, 128));

					btn.setText("Pending...");

					pricePlaceholderText.setText("Pending...");
					break;
				case PURCHASE_REQURED:
					// Clickable only when billing is supported; otherwise the button is disabled
					// and greyed.
					btn.setEnabled(this.purchase.billingSupported);
					btn.setTextColor(this.purchase.billingSupported ? Color.rgb(255, 255, 255)
							: Color.rgb(128, 128, 128));
					btn.setText("Buy: " + planPurchase.planCode);

					pricePlaceholderText.setText("");
					break;
				case AVAILABLE:
					btn.setEnabled(false);
					btn.setTextColor(Color.rgb(128, 128, 128));
					btn.setText("Purchased");
					pricePlaceholderText.setText("Purchased");
					break;
				}

				// Checked after the switch so it wins: a plan with no planName always shows a
				// disabled "FREE" button.
				if (planPurchase.planName == null) {
					btn.setEnabled(false);
					btn.setTextColor(Color.rgb(128, 128, 128));
					btn.setText("FREE");
					pricePlaceholderText.setText("");
				}

			}

			btn.setVisibility(this.purchase.selectMode ? View.GONE : View.VISIBLE);

			pricePlaceholderText.setVisibility(this.purchase.selectMode ? View.VISIBLE : View.GONE);

			return convertView;
		}
		else if (purchase instanceof PlanItem) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.purchase_select_item_layout, null, false);
			}

			PlanItem planItem = (PlanItem) purchase;

			TextView text1 = (TextView) convertView.findViewById(R.id.purchasePlanItemName);
			text1.setText(planItem.itemName);
			text1 = (TextView) convertView.findViewById(R.id.purchasePlanType);

			text1.setText(planItem.itemType.trim());
			text1 = (TextView) convertView.findViewById(R.id.purchasePlanTrialDetails);

			// The trial text is hidden when there is no trial value, when the linked plan is
			// already AVAILABLE, or when unlimited is owned.
			if (planItem.itemValue == null
					|| (planItem.plan != null && planItem.plan.state == PlanPurchaseState.AVAILABLE)
					|| this.purchase.unlimitedOwned) {
				text1.setVisibility(View.GONE);
			}
			else {
				text1.setText("Free trial: " + planItem.itemValue.trim());
			}

			Button buttonSelect = ((Button) convertView.findViewById(R.id.purchasePlanButtonSelect));
			// ProgramSelectListener reads this itemId back as the Program code to look up.
			buttonSelect.setTag(planItem.itemId);
			buttonSelect.setOnClickListener(new ProgramSelectListener(this));
			buttonSelect.setVisibility(this.purchase.selectMode ? View.VISIBLE : View.GONE);

			return convertView;
		}

		// Reached for any item that is neither a PlanPurchase2 nor a PlanItem.
		return null;
	}
}
