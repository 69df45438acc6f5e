/*
 * A concrete subclass that supplies the dependencies. getInstance_ builds a new instance on every
 * call, and init_ sets the session and the context field from the given context. rebind swaps in
 * another context and repeats that wiring.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;

public final class UnClaimProcess_<T extends Item & HardwareDescriptorable> extends UnClaimProcess<T> {

    private Context context_;

    private UnClaimProcess_(Context context) {
        context_ = context;
        init_();
    }

    public static <T extends Item & HardwareDescriptorable> UnClaimProcess_<T> getInstance_(Context context) {
        return new UnClaimProcess_<T>(context);
    }

    private void init_() {
        session = AviOnSession_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
