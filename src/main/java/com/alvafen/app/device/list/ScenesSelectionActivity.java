/*
 * Shows the scenes of the current location, minus the one named by the item locator, and lets the
 * user pick one. A pick goes from the row to the adapter, whose listener posts a
 * SceneTransitionSelectedEvent and then closes the screen. The event carries the chosen scene, or
 * null when the row was unchecked. The changes service is stopped in onCreate and started again in
 * onDestroy, so it stays off while this screen exists.
 */
package com.alvafen.app.device.list;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.bus.SceneTransitionSelectedEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Scene;
import com.alvafen.event.EventManager;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_scenes_selection_list)
public class ScenesSelectionActivity extends AuthorizedAviOnActivity {
    private static String TAG = ScenesSelectionActivity.class.getSimpleName();

    @ViewById(R.id.list_scenes_view)
    protected RecyclerView recyclerView;
    @ViewById(R.id.empty)
    protected View welcomeView;

    @Bean
    protected SceneListViewModel viewModel;

    private SceneListAdapter sceneListAdapter;

    @Extra("com.alvafen.app.device.details.DEVICE")
    protected ItemLocator itemLocator;

    /**
     * Id of the scene shown as checked when the list first appears; it is 0 when the extra is
     * absent.
     */
    @Extra
    protected int lastSelectedSceneId;

    private LinearLayoutManagerWithSmoothScroller linearLayoutManagerWithSmoothScroller;
    private DividerItemDecoration dividerItemDecoration;
    private EventManager eventManager = new EventManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AviOnApplication.getInstance().getChangesService().forceStop();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getResources().getString(R.string.title_transition_from));
    }


    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Items are reloaded on each resume so the list matches the current location before its
        // visibility is set.
        refresh();
        doScenesListOnUiThread();
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AviOnApplication.getInstance().getChangesService().forceStart();
    }

    @AfterInject
    public void afterInject() {
        viewModel.initialize(itemLocator);
        // The adapter is built here, after the extras are injected and before any view exists, so
        // afterViews can attach it. initialize is given itemLocator, so that extra must already be
        // set.
        sceneListAdapter = new SceneListAdapter(viewModel.getScenes(), lastSelectedSceneId, new OnSelectionListener() {
            @Override
            public void onSelectionUpdate() {
                eventManager.post(new SceneTransitionSelectedEvent((Scene) sceneListAdapter.getSelectedItem()));
                // Any selection change, including clearing one, ends the screen after the event is
                // posted.
                finish();
            }
        });
    }

    @AfterViews
    public void afterViews() {
        linearLayoutManagerWithSmoothScroller = new LinearLayoutManagerWithSmoothScroller(this);
        dividerItemDecoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.divider_list_dark));
        recyclerView.setLayoutManager(linearLayoutManagerWithSmoothScroller);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(sceneListAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @UiThread
    void doScenesListOnUiThread() {
        // An empty list hides the recycler view; the empty view is not touched here.
        if (sceneListAdapter.getModelItems().isEmpty()) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }

    }

    @UiThread
    public void refresh() {
        // The scenes are fetched again each time, so the rows reflect the session's current
        // location.
        sceneListAdapter.setItems(viewModel.getScenes());
        sceneListAdapter.notifyDataSetChanged();
    }

}
