/*
 * Builds a MembersActionAdapter tied to one Context and fills its session, permissionsManager and
 * context fields from that Context. `rebind` swaps the Context and refills all three fields.
 */
package com.alvafen.app.group;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;

public final class MembersActionAdapter_
		extends
			MembersActionAdapter
{

	private Context context_;

	private MembersActionAdapter_(Context context) {
		context_ = context;
		init_();
	}

	/**
	 * Each call returns a new adapter, not a shared instance.
	 */
	public static MembersActionAdapter_ getInstance_(Context context) {
		return new MembersActionAdapter_(context);
	}

	private void init_() {
		session = AviOnSession_.getInstance_(context_);
		permissionsManager = PermissionsManager_.getInstance_(context_);
		context = context_;
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}
