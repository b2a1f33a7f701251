/*
 * Positive-button handler for an item's details dialog; it keeps the item, and its onClick body is
 * empty.
 */
package com.dalrolia.smallapp.sysmonitor.adapter;

import android.content.DialogInterface;

class ItemDialogListener implements DialogInterface.OnClickListener {
	final MonitorItem item;

	ItemDialogListener(MonitorItem item) {
		this.item = item;
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
	}
}
