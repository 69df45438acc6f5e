/*
 * Edits the transition of the Scene held as this view model's item and reports completion to a
 * MembersView. The getters return deep clones of the scene's transition, or a new Transition when
 * the scene has none, so callers edit copies. saveTransition writes the edited copy into the scene
 * when it differs, saves the session, and then either pushes it over the BLE mesh in the
 * background or completes at once. On both paths the view ends with membersUpdateComplete, which
 * the mesh path calls from the helper's callback.
 */
package com.alvafen.app.device.scena;

import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.group.MembersView;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Scene;
import com.alvafen.domain.Transition;
import com.rits.cloning.Cloner;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class TransitionViewModel extends ItemViewModel<Scene, MembersView> {

    private static String TAG = TransitionViewModel.class.getSimpleName();

    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;

    private Transition transition;

    public Transition getTransition() {
        // A present scene transition is cloned again on every call and replaces the cached field,
        // discarding edits made to a copy returned earlier. The field survives between calls only
        // while the scene has no transition.
        if (getItem().getTransition() != null) {
            //Return clone of the scenes transition instead of the object itself
            transition = new Cloner().deepClone(getItem().getTransition());
        } else if (transition == null) {
            transition = new Transition();
        }
        return transition;
    }

    /**
     * Same copies as getTransition, but never cached in the field.
     */
    public Transition getBaseTransition() {
        if (getItem().getTransition() != null) {
            //Return clone of the scenes transition instead of the object itself
            return new Cloner().deepClone(getItem().getTransition());
        } else {
            return new Transition();
        }
    }

    public void saveTransition(Transition transition) {
        if (getItem().getTransition() != null) {
            // An equal transition is not re-added, yet the session is still saved and the view
            // still notified.
            if (!getItem().getTransition().equals(transition)) {
                getItem().addTransition(transition);
            }
        } else {
            getItem().addTransition(transition);
        }

        session.save();

        if (getBLEService().isMeshActive()) {
            sendBLEMessage();
        } else {
            view.membersUpdateComplete();
        }
    }

    @Background
    protected void sendBLEMessage() {
        AviOnLogger.d(TAG, "sendBLEMessage");
        MessageResponseCallback callback = new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse messageResponse, MessageResponseCode responseCode) {
                AviOnLogger.d(TAG, "callback to send view.membersUpdateComplete");
                view.membersUpdateComplete();
            }
        };
        // Sends the scene's stored transition, the value saveTransition just added, together with
        // the scene itself.
        scheduleAndScenesHelper.updateSceneTransition(getItem(), getItem().getTransition(), callback);
    }

}
