/*
 * Subclass of CloneConfigurationActivity that fills in its collaborators, the itemLocator intent
 * extra and its list view. It also moves selected inherited calls onto the UI thread or a
 * background executor. In onCreate it installs its own view-change notifier, injects the
 * singletons and the extra, runs afterInject and then the parent onCreate. It then restores the
 * earlier notifier before inflating the layout. Each setContentView call fires onViewChanged,
 * which binds the RecyclerView and runs afterViews. IntentBuilder_ builds the launch intent and
 * starts this activity from a context, a framework fragment or a support fragment.
 */
package com.alvafen.app.device.list;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CloneConfigurationActivity_
  extends CloneConfigurationActivity
  implements HasViews, OnViewChangedListener
{

  /**
   * Bundle key that IntentBuilder_.itemLocator writes and injectExtras_ reads back, so both sides
   * must keep using this same constant.
   */
  public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
  /**
   * Notifier owned by this instance; every setContentView overload calls its notifyViewChanged,
   * which reaches the listeners registered while it was the current notifier, including this
   * activity.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Makes this instance's notifier the current one, so the registerOnViewChangedListener call in
    // init_ attaches to it; the previous notifier is kept so it can be put back.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Injection runs before super.onCreate, so every collaborator field and itemLocator are
    // already set when the parent's onCreate runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Puts the earlier notifier back, so later registrations made elsewhere do not attach to this
    // activity's notifier.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Inflating here goes through the overridden setContentView, so onViewChanged, and with it
    // afterViews, runs only after all the onCreate setup above.
    setContentView(R.layout.activity_clone_configuration);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The cast is unchecked, so a view of the wrong type fails with a ClassCastException where the
    // caller assigns the result, not here.
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    // Registers with whichever notifier is current, which during onCreate is
    // onViewChangedNotifier_.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    aviOnApplication = AviOnApplication_.getInstance();
    session = AviOnSession_.getInstance_(this);
    permissionsHelper = PermissionsHelper_.getInstance_(this);
    permissionsManager = PermissionsManager_.getInstance_(this);
    trackEventExecutor = TrackEventExecutor_.getInstance_(this);
    scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
    appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
    // Gets a fresh view model each time, because CloneConfigurationViewModel_.getInstance_
    // constructs a new object on every call.
    viewModel = CloneConfigurationViewModel_.getInstance_(this);
    saveCancelHelper = SaveCancelHelper_.getInstance_(this);
    overlayDialogHelper = OverlayDialogHelper_.getInstance_(this);
    // Extras are injected before afterInject, so that hook can already read itemLocator.
    injectExtras_();
    afterInject();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Notifies only after the parent has installed the new hierarchy, so findViewById inside
    // onViewChanged sees the new views.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams p) {
    super.setContentView(view, p);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  /**
   * Start of a launch: chain itemLocator(...) on the returned builder, then start the activity or
   * call startForResult.
   */
  public static CloneConfigurationActivity_.IntentBuilder_ intent(Context context) {
    return new CloneConfigurationActivity_.IntentBuilder_(context);
  }

  public static CloneConfigurationActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new CloneConfigurationActivity_.IntentBuilder_(fragment);
  }

  public static CloneConfigurationActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new CloneConfigurationActivity_.IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Binds recyclerView from items_list_view before afterViews, so that method can use it; a
    // layout without this id leaves the field null.
    recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.items_list_view));
    afterViews();
  }

  private void injectExtras_() {
    // Reads the current intent; with no extras, or no itemLocator key, the field keeps whatever
    // value it already had.
    Bundle extras_ = getIntent().getExtras();
    if (extras_ != null) {
      if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
        itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    // Re-injects so that itemLocator follows an intent replaced through setIntent; a new intent
    // without the key leaves the old value in place.
    super.setIntent(newIntent);
    injectExtras_();
  }

  @Override
  public void publishProgress(final int progressTitleResId, final int progressMessageResId) {
    // Posts the parent call to the UI thread with no delay, so background code can report
    // progress; this method returns before the dialog changes.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CloneConfigurationActivity_.super.publishProgress(progressTitleResId, progressMessageResId);
      }

    }
    , 0);
  }

  @Override
  public void unpublishProgress() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CloneConfigurationActivity_.super.unpublishProgress();
      }

    }
    , 0);
  }

  @Override
  public void openLogin() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CloneConfigurationActivity_.super.openLogin();
      }

    }
    , 0);
  }

  @Override
  public void showMessage(final int messageResource) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CloneConfigurationActivity_.super.showMessage(messageResource);
      }

    }
    , 0);
  }

  @Override
  protected void showProgressDialog(final Activity pActivity, final boolean pFlag, final String pTitle, final String pContent) {
    // The parameters are final so the posted Runnable can capture them; the same zero-delay
    // UI-thread hop applies as in the methods above.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CloneConfigurationActivity_.super.showProgressDialog(pActivity, pFlag, pTitle, pContent);
      }

    }
    , 0);
  }

  @Override
  protected void checkConnection() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        CloneConfigurationActivity_.super.checkConnection();
      }

    }
    , 0);
  }

  @Override
  protected void checkStoragePermission() {
    // Runs the parent check on a background thread after a 1000 ms delay; any Throwable goes to
    // the default uncaught-exception handler instead of being swallowed by the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


      @Override
      public void execute() {
        try {
          CloneConfigurationActivity_.super.checkStoragePermission();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  @Override
  protected void migrateSchedules() {
    // Starts with no delay; errors reach the default handler in the same way as in
    // checkStoragePermission.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


      @Override
      public void execute() {
        try {
          CloneConfigurationActivity_.super.migrateSchedules();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  @Override
  public void checkForLocationServiceOnRab() {
    // Uses the checkLocation serial, so this task runs one after another with any other task on
    // that serial, not at the same time.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


      @Override
      public void execute() {
        try {
          CloneConfigurationActivity_.super.checkForLocationServiceOnRab();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }

    }
    );
  }

  /**
   * Builds the intent for this activity and keeps the launching fragment, if there is one, so a
   * requested result goes back to that fragment.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<CloneConfigurationActivity_.IntentBuilder_>
  {

    private android.support.v4.app.Fragment fragmentSupport_;
    private Fragment fragment_;

    public IntentBuilder_(Context context) {
      super(context, CloneConfigurationActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), CloneConfigurationActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), CloneConfigurationActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // Launches from the support fragment first, then the framework fragment, then an activity
      // context; the support-fragment path passes no lastOptions.
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            // A context that is not an activity cannot receive a result, so the request code is
            // dropped and a plain start is used.
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }

    public CloneConfigurationActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
      // Stores the locator as a Serializable extra under ITEM_LOCATOR_EXTRA, which matches the
      // getSerializable read in injectExtras_.
      return super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
    }

  }

}
