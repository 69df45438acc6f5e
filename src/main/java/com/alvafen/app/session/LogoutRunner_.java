/*
 * Subclass that fills LogoutRunner's activity and session fields from a Context and runs both
 * logout entry points on a background executor. getInstance_ builds a new instance on every call,
 * and rebind swaps the context and runs the wiring again.
 */
package com.alvafen.app.session;

import android.content.Context;
import android.util.Log;

import com.alvafen.app.AviOnActivity;
import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.BackgroundExecutor;

public final class LogoutRunner_ extends LogoutRunner {
  private Context context_;

  private LogoutRunner_(Context context) {
    context_ = context;
    init_();
  }

  public static LogoutRunner_ getInstance_(Context context) {
    return new LogoutRunner_(context);
  }

  private void init_() {
    aviOnSession = AviOnSession_.getInstance_(context_);
    // The activity field is set only for an AviOnActivity context. Otherwise it keeps its earlier
    // value, which is null on the first wiring, and only a warning is logged.
    if (context_ instanceof AviOnActivity) {
      aviOnActivity = ((AviOnActivity) context_);
    } else {
      Log.w("LogoutRunner_", "Due to Context class " + context_.getClass().getSimpleName() + ", the @RootContext AviOnActivity won't be populated");
    }
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  @Override
  public void logout(final boolean cleanPendingChanges) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          // Runs the parent body on the executor thread. Any Throwable is handed to the default
          // uncaught-exception handler rather than being swallowed by the executor.
          LogoutRunner_.super.logout(cleanPendingChanges);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void logout() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          // The parent's no-argument logout calls logout(false), which dispatches back to the
          // override above. As a result this form queues a second background task before any work
          // is done.
          LogoutRunner_.super.logout();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }
}
