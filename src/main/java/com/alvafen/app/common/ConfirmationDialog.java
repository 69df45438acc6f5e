/*
 * Prompt dialog with an OK button plus a negative button that defaults to Cancel, both reporting
 * to the same owner listener.
 */
package com.alvafen.app.common;

import android.content.DialogInterface;

import com.alvafen.util.CustomDialogBuilder;

public class ConfirmationDialog extends PromptDialog {

	private int negativeButton;
	
	public ConfirmationDialog() {
		super();

		setPositiveButton(android.R.string.ok);
		negativeButton = android.R.string.cancel;
	}

	@Override
	protected void setup(CustomDialogBuilder builder) {
		super.setup(builder);
		builder.setNegativeButton(negativeButton, owner);
	}

	/**
	 * Overridden to return this type so setNegativeButton can follow in a chain.
	 */
	@Override
	public ConfirmationDialog setOwner(DialogInterface.OnClickListener owner) {
		this.owner = owner;
		return this;
	}
	
	public ConfirmationDialog setNegativeButton(int negativeButton) {
		this.negativeButton = negativeButton;
		return this;
	}
}
