/*
 * Subclass that fills MembersRunner's activity field from a Context. Each getInstance_ call builds
 * a new instance, and rebind runs the wiring again with a new context.
 */
package com.alvafen.app.session;

import android.content.Context;
import android.util.Log;

import com.alvafen.app.AviOnActivity;

public final class MembersRunner_ extends MembersRunner {
  private Context context_;

  private MembersRunner_(Context context) {
    context_ = context;
    init_();
  }

  public static MembersRunner_ getInstance_(Context context) {
    return new MembersRunner_(context);
  }

  private void init_() {
    // A context that is not an AviOnActivity leaves the activity field unset; only a warning is
    // logged.
    if (context_ instanceof AviOnActivity) {
      aviOnActivity = ((AviOnActivity) context_);
    } else {
      Log.w("MembersRunner_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext AviOnActivity won't be populated");
    }
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }
}
