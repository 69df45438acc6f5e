/*
 * Empty subclass that binds the base controller details view model to Controller.
 */
package com.alvafen.app.device.details;

import com.alvafen.domain.Controller;

import org.androidannotations.annotations.EBean;

@EBean
public class ControllerDetailsViewModel extends BaseControllerDetailsViewModel<Controller> {
    private static String TAG = "ControllerDetailsViewModel";
}
