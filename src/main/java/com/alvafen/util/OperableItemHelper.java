/*
 * Decides whether an item a user wants to put into a scene or schedule can be used as it is, needs
 * a firmware update first, or must be refused, and shows the matching PromptDialog. startScenes
 * and checkFirmware both classify a group through checkOperableItemStatus, which sorts the group's
 * devices by OTAHelper update availability and scenes firmware into a numeric status. Each then
 * picks a dialog layout from that number. Button actions are passed in as Runnables, and each
 * showAlert overload wraps them in a DialogInterface click listener that maps positive, negative
 * and, in the three-button form, any other button to its Runnable, skipping null ones. Updates go
 * through OTAHelper.startOTA, with findUpdateableDevice choosing which device of a group is
 * updated.
 */
package com.alvafen.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;

import com.alvafen.R;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.app.session.MembersRunner_;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and one constant, so calls share no state other than the fragment tag
 * used for dialogs.
 */
public class OperableItemHelper
{
    /**
     * Fragment tag passed to every dialog.show call here, so all dialogs from this helper share
     * one tag in the FragmentManager.
     */
    private static final String TAG = "OperableItemHelper";

    /**
     * Routes a scene request through checks in this order: scenes access, then whether the item is
     * already sceneable, then whether it is a group. Anything else is cast to Device, so callers
     * must pass only sceneable items, groups or devices. Sceneable items either start or open the
     * members chooser in SCENE mode, and the rest get a dialog that explains what blocks them.
     */
    public static void startScenes ( final Context context, FragmentManager fm, final OperableItem mOperableItem )
    {
        if ( User.getInstance().hasScenesAccess() )
        {
            if ( mOperableItem.isSceneable() )
            {
                // A sceneable item tagged SCENE is itself a scene and starts at once; any other
                // sceneable item goes to the members chooser first.
                if ( Item.Tag.SCENE.equals( mOperableItem.getTypeTag() ) )
                {
                    MembersRunner_.getInstance_( context ).startScene( mOperableItem );
                }

                else
                {
                    MembersRunner_.getInstance_( context )
                            .startMembersChooser( mOperableItem, MembersActivity.MembersType.SCENE );
                }
            }
            else if ( Item.Tag.GROUP.equals( mOperableItem.getTypeTag() ) )
            {
                // scene is false here, so status 4 gets the drag_member title and a message naming
                // the first blocked device, unless every device of a multi-device group is
                // blocked.
                MessageValidationStatus status = checkOperableItemStatus( context, mOperableItem, false );

                // Status 0 has no case, so a group with nothing to update shows no dialog and
                // starts nothing from this method.
                switch ( status.getStatus() )
                {
                    // Status 1 means every device needs an update, so only an OK button is offered
                    // and no action is attached.
                    case 1:
                        showAlert( fm, status.getMessage(), status.getTitle(),
                                   R.string.ok,
                                   null );
                        break;
                    // Status 2 means exactly one device can be updated. The nine-argument overload
                    // gives three buttons: positive continues to the chooser, the negative slot
                    // carries the update label and runs OTA, and the neutral slot carries cancel
                    // with no action.
                    case 2:
                        showAlert( fm, status.getMessage(), status.getTitle(),
                                   R.string.drag_scene_positive_ok, R.string.update, R.string.cancel,
                                   new Runnable()
                                           {
                                               @Override
                                               public void run()
                                               {
                                                   MembersRunner_.getInstance_( context )
                                                           .startMembersChooser( mOperableItem, MembersActivity.MembersType.SCENE );
                                               }
                                           },
                                   new Runnable()
                                           {
                                               @Override
                                               public void run()
                                               {
                                                   // OTA is started on the device the status check
                                                   // named as updatable.
                                                   OTAHelper.startOTA(
                                                           findUpdateableDevice( ( Group ) mOperableItem ),
                                                           context );
                                               }
                                           },
                                   null );
                        break;
                    // Statuses 3 and 4 get the same two-button dialog; only the title and message
                    // taken from the status differ, and the positive button still lets the user
                    // continue to the chooser.
                    case 3:
                        showAlert( fm, status.getMessage(), status.getTitle(),
                                   R.string.drag_scene_positive_ok, R.string.cancel,
                                   new Runnable()
                                           {
                                               @Override
                                               public void run()
                                               {
                                                   MembersRunner_.getInstance_( context )
                                                           .startMembersChooser( mOperableItem, MembersActivity.MembersType.SCENE );
                                               }
                                           },
                                   null );
                        break;
                    case 4:
                        showAlert( fm, status.getMessage(), status.getTitle(),
                                   R.string.drag_scene_positive_ok, R.string.cancel,
                                   new Runnable()
                                           {
                                               @Override
                                               public void run()
                                               {
                                                   MembersRunner_.getInstance_( context )
                                                           .startMembersChooser( mOperableItem, MembersActivity.MembersType.SCENE );
                                               }
                                           },
                                   null );
                        break;
                }
            }
            else
            {
                // A non-group, non-sceneable item is treated as a device. If no scenes update
                // exists for its hardware, it cannot join, so an informational alert naming it is
                // shown; otherwise the update prompt takes over.
                if (!OTAHelper.isScenesUpdateAvailable( ((Device)mOperableItem).getHardwareDescriptor()))
                {
                    showAlert( fm,
                               context.getResources().getString( R.string.create_scene_member_message, mOperableItem.getName() ),
                               R.string.drag_member_title, R.string.ok, null );
                }

                else
                {
                    showMustUpdateMessage( context, fm, mOperableItem );
                }
            }
        }

        else
        {
            // This resolves to the four-argument int overload; with a null positive it ends up
            // configuring a single OK button.
            showAlert( fm, R.string.upgrade_message_scenes, R.string.upgrade_needed_title, null, null );
        }
    }


    /**
     * Checks update availability for the device's hardware itself rather than trusting the caller,
     * so it gives the right dialog when called directly too. With an update, the positive button
     * starts OTA on this item; without one, a single-button notice is shown. The item must be a
     * Device or the cast throws ClassCastException.
     */
    public static void showMustUpdateMessage ( final Context context, FragmentManager fm, final OperableItem mOperableItem )
    {
        if ( OTAHelper.isScenesUpdateAvailable( ( (Device) mOperableItem ).getHardwareDescriptor() ) )
        {
            showAlert( fm, context.getString( R.string.update_needed_message, mOperableItem.getName() ),
                       R.string.update_needed_title,
                       R.string.update, R.string.cancel,
                       new Runnable()
                       {
                           @Override public void run()
                           {
                               OTAHelper.startOTA( mOperableItem, context );
                           }
                       }, null );
        }

        else
        {
            // Resolves to the (int message, String title, Runnable) overload, which forwards to
            // the positive-only form with the OK label.
            showAlert( fm, R.string.drag_scene_member_message,
                      context.getResources().getString( R.string.drag_scene_member_title, mOperableItem.getName() ),
                      null );
        }
    }

    // ************************************************************************
    //   Show Alerts
    // ************************************************************************/
    /** Redefining the showAlert function to be able to run operations.
    * Positive is called when the positive button is clicked, negative
    * is called when the negative button is clicked
    * @param fm fragment manager
    * @param message the string to be displayed in the alert
    * @param title the string to appear in the title bar
    * @param positive the operation to run if positive is clicked (may be null)
    * @param negative the operation to run if negative is clicked(may be null)
    */
    public static void showAlert( FragmentManager fm, int message, int title,
                                  Runnable positive, Runnable negative )
    {
        // Always supplies the cancel label, so the button count depends only on positive: a null
        // gives a single OK button, a non-null gives OK and Cancel.
        showAlert( fm, message, title, R.string.ok, R.string.cancel, positive, negative );
    }

    /** showAlert with the default positive label
     * @param fm fragment manager
     * @param message the string to be displayed in the alert
     * @param title the string to appear in the title bar
     * @param positive the operation to run if positive is clicked (may be null)
     */
    public static void showAlert( FragmentManager fm, int message, String title, Runnable positive )
    {
        // Forwards to the positive-only overload, whose listener ignores every button except the
        // positive one.
        showAlert( fm, message, title, R.string.ok, positive );
    }

    /** showAlert with a positive button only
     * @param fm fragment manager
     * @param message the string to be displayed in the alert
     * @param title the string to appear in the title bar
     * @param positiveLabel Label for the positive Button
     * @param positive the operation to run if positive is clicked (may be null)
     * @param cancel the operation to run if negative is clicked (may be null)
     */
    public static void showAlert( FragmentManager fm, int message, int title, int positiveLabel, Runnable positive, Runnable cancel )
    {
        // A negativeLabel of 0 fails the two-button test in the target overload, so this variant
        // always configures just the positive button.
        showAlert( fm, message, title, positiveLabel, 0, positive, cancel );
    }

    /** showAlert Decides which format to run the alert on
     * @param fm fragment manager
     * @param message the string to be displayed in the alert
     * @param title the string to appear in the title bar
     * @param positiveLabel Label for the positive Button
     * @param positive the operation to run if positive is clicked (may be null)
     * @param negative the operation to run if negative is clicked(may be null)
     */
    public static void showAlert ( FragmentManager fm, int message, String title, int positiveLabel, int negativeLabel,
                                   final Runnable positive, final Runnable negative )
    {
        // The listener captures both Runnables; a click on any button other than positive or
        // negative is ignored, and a null Runnable makes its click do nothing here.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick ( DialogInterface dialog, int which )
            {
                if ( which == DialogInterface.BUTTON_POSITIVE )
                {
                    if ( positive != null )
                    {
                        positive.run();
                    }
                }

                else if ( which == DialogInterface.BUTTON_NEGATIVE )
                {
                    if ( negative != null )
                    {
                        negative.run();
                    }
                }
            }
        };

        PromptDialog dialog = new PromptDialog();

        // Two buttons need both a non-null positive action and a non-zero negative label; for
        // example, a null positive with R.string.cancel still takes the single-button branch.
        if ( positive != null && negativeLabel != 0 )
        {
            dialog.configurePositiveNegative( listener, message, title, positiveLabel, negativeLabel );
        }

        else
        {
            dialog.configurePositive( listener, message, title, positiveLabel );
        }
        dialog.show( fm, TAG );
    }

    /**
     * Positive-only dialog with a resource-id message and a string title; the listener does
     * nothing for any other button.
     */
    public static void showAlert ( FragmentManager fm, int message, String title, int positiveLabel, Runnable positive )
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick ( DialogInterface dialog, int which )
            {
                if ( which == DialogInterface.BUTTON_POSITIVE )
                {
                    if ( positive != null )
                    {
                        positive.run();
                    }
                }
            }
        };

        PromptDialog dialog = new PromptDialog();
        dialog.configurePositive( listener, message, title, positiveLabel );
        dialog.show( fm, TAG );
    }

    /**
     * Same positive-only layout as the previous overload, but the message is already resolved to a
     * string and the title is a resource id.
     */
    public static void showAlert ( FragmentManager fm, String message, int title, int positiveLabel, Runnable positive )
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick ( DialogInterface dialog, int which )
            {
                if ( which == DialogInterface.BUTTON_POSITIVE )
                {
                    if ( positive != null )
                    {
                        positive.run();
                    }
                }
            }
        };

        PromptDialog dialog = new PromptDialog();
        dialog.configurePositive( listener, message, title, positiveLabel );
        dialog.show( fm, TAG );
    }

    /**
     * String-message form of the two-button dialog; startScenes and showMustUpdateMessage use it
     * for messages formatted at runtime with an item name.
     */
    public static void showAlert ( FragmentManager fm, String message, int title, int positiveLabel, int negativeLabel,
                                   final Runnable positive, final Runnable negative )
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick ( DialogInterface dialog, int which )
            {
                if ( which == DialogInterface.BUTTON_POSITIVE )
                {
                    if ( positive != null )
                    {
                        positive.run();
                    }
                }

                else if ( which == DialogInterface.BUTTON_NEGATIVE )
                {
                    if ( negative != null )
                    {
                        negative.run();
                    }
                }
            }
        };

        PromptDialog dialog = new PromptDialog();

        // Same two-button rule as the other overloads: positive must be non-null and negativeLabel
        // non-zero.
        if ( positive != null && negativeLabel != 0 )
        {
            dialog.configurePositiveNegative( listener, message, title, positiveLabel, negativeLabel );
        }

        else
        {
            dialog.configurePositive( listener, message, title, positiveLabel );
        }

        dialog.show( fm, TAG );
    }

    /**
     * Resource-id form of the two-button dialog, reached from the four-argument overload and from
     * checkFirmware's status 1 and 3 branch.
     */
    public static void showAlert( FragmentManager fm, int message, int title, int positiveLabel, int negativeLabel,
                                  final Runnable positive,  final Runnable negative )
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                if ( which == DialogInterface.BUTTON_POSITIVE )
                {
                    if ( positive != null )
                    {
                        positive.run();
                    }
                }

                else if ( which == DialogInterface.BUTTON_NEGATIVE )
                {
                    if ( negative != null )
                    {
                        negative.run();
                    }
                }
            }
        };

        PromptDialog dialog = new PromptDialog();
        if ( positive != null && negativeLabel != 0 )
        {
            dialog.configurePositiveNegative( listener, message, title, positiveLabel, negativeLabel );
        }

        else
        {
            dialog.configurePositive( listener, message, title, positiveLabel );
        }

        dialog.show( fm, TAG );
    }

    /**
     * Three-button dialog. Unlike the two-button overloads, it configures all three labels whether
     * or not the Runnables are null.
     */
    public static void showAlert ( FragmentManager fm, String message,
                                   int title, int positiveLabel, int negativeLabel,
                                   int neutralLabel, final Runnable positive,
                                   final Runnable negative, final Runnable neutral )
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                if ( which == DialogInterface.BUTTON_POSITIVE )
                {
                    if ( positive != null )
                    {
                        positive.run();
                    }
                }

                else if ( which == DialogInterface.BUTTON_NEGATIVE )
                {
                    if ( negative != null )
                    {
                        negative.run();
                    }
                }

                else
                {
                    // Any click that is neither positive nor negative, which here is the neutral
                    // button, runs the third Runnable.
                    if ( neutral != null )
                    {
                        neutral.run();
                    }
                }
            }
        };

        PromptDialog dialog = new PromptDialog();
        dialog.configure( listener, message, title, positiveLabel, negativeLabel, neutralLabel );

        dialog.show( fm, TAG );
    }

    /** showAlertNoTitle Decides which format to run the alert on, with the title hidden
     * @param fm fragment manager
     * @param message the string to be displayed in the alert
     * @param title the string to appear in the title bar
     * @param positive the operation to run if positive is clicked (may be null)
     * @param negative the operation to run if negative is clicked(may be null)
     */
    public static void showAlertNoTitle ( FragmentManager fm, String title, String message,
                                          int positiveLabel, int negativeLabel, final Runnable positive,
                                          final Runnable negative )
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick ( DialogInterface dialog, int which )
            {
                if ( which == DialogInterface.BUTTON_POSITIVE )
                {
                    if ( positive != null )
                    {
                        positive.run();
                    }
                }

                else if ( which == DialogInterface.BUTTON_NEGATIVE )
                {
                    if ( negative != null )
                    {
                        negative.run();
                    }
                }
            }
        };

        PromptDialog dialog = new PromptDialog();
        // The title is hidden on the dialog before it is configured; the button rule below is the
        // same non-null positive and non-zero negativeLabel test used by showAlert.
        dialog.hideTitle( true );

        if ( positive != null && negativeLabel != 0 )
        {
            dialog.configurePositiveNegative( listener, title, message, positiveLabel, negativeLabel );
        }

        else
        {
            dialog.configurePositive( listener, title, message, positiveLabel );
        }

        dialog.show( fm, TAG );
    }

    /** showAlertNoTitle Decides which format to run the alert on, with the title hidden
     * @param fm fragment manager
     * @param message the string to be displayed in the alert
     * @param title the string to appear in the title bar
     * @param positive the operation to run if positive is clicked (may be null)
     * @param negative the operation to run if negative is clicked(may be null)
     */
    public static void showAlertNoTitle ( FragmentManager fm, int message, String title,
                                          int positiveLabel, int negativeLabel, final Runnable positive,
                                          final Runnable negative )
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick ( DialogInterface dialog, int which )
            {
                if ( which == DialogInterface.BUTTON_POSITIVE )
                {
                    if ( positive != null )
                    {
                        positive.run();
                    }
                }

                else if ( which == DialogInterface.BUTTON_NEGATIVE )
                {
                    if ( negative != null )
                    {
                        negative.run();
                    }
                }
            }
        };

        PromptDialog dialog = new PromptDialog();
        // Resource-message variant, with the same hidden title and the same button rule as the
        // string variant above.
        dialog.hideTitle( true );

        if ( positive != null && negativeLabel != 0 )
        {
            dialog.configurePositiveNegative( listener, message, title, positiveLabel, negativeLabel );
        }

        else
        {
            dialog.configurePositive( listener, message, title, positiveLabel );
        }

        dialog.show( fm, TAG );
    }

    // Status codes: 0 nothing to do, 1 whole group must be updated, 2 single device can be updated,
    // 3 some devices must be updated, 4 devices cannot be updated
    public static MessageValidationStatus checkOperableItemStatus( Context activity, OperableItem operableItem, boolean scene )
    {
        // The item must be a Group, because it is cast without a check. Each non-sceneable device
        // lands in at most one list: updateableDevices when OTAHelper reports a scenes update for
        // its hardware, or notUpdateableDevices when no update exists and it lacks scenes
        // firmware. A device with scenes firmware but no update is counted in neither list, so on
        // its own it leaves the status unset.
        List<Device> updateableDevices = new ArrayList<Device>();
        List<Device> notUpdateableDevices = new ArrayList<Device>();
        // Overwritten for each non-sceneable device, so after the loop it holds the last such
        // device's value, and it stays false when every device is sceneable or the group is empty.
        boolean usesScheduleV2 = false;

        for ( Device device : ( (Group) operableItem ).getDevices() )
        {
            // Sceneable devices need nothing, so they are kept out of both lists and out of
            // usesScheduleV2.
            if ( device.isSceneable() )
            {
                continue;
            }

            if ( OTAHelper.isScenesUpdateAvailable( device.getHardwareDescriptor() ) )
            {
                updateableDevices.add( device );
            }

            else if ( !device.hasScenesFirmware() )
            {
                notUpdateableDevices.add( device );
            }

            usesScheduleV2 = device.usesSchedulesV2();
        }

        MessageValidationStatus status = new MessageValidationStatus();
        // Recorded for every outcome so that checkFirmware can tell a single blocked device from
        // several.
        status.setNotUpdateableCount( notUpdateableDevices.size() );

        // Updateable devices take priority: a group with at least one gets status 1, 2 or 3, even
        // if other devices are blocked.
        if ( updateableDevices.size() > 0 )
        {
            // Status 1 needs every device of the group, sceneable ones included, to be updateable,
            // and at least two devices. For example, 2 updateable of 2 gives 1, while a one-device
            // group whose device is updateable fails this test and gets 2 below.
            if ( updateableDevices.size() == ((Group)operableItem).getDevices().size()
                    && ( ( Group ) operableItem ).getDevices().size() > 1 )
            {
                //All devices of the group must be updated
                status.setTitle( R.string.update_needed_title );
                status.setMessage( activity.getString( R.string.sceneables_message ) );
                status.setStatus( 1 );
            }

            else if ( updateableDevices.size() == 1 && notUpdateableDevices.size() == 0 )
            {
                //Offer single update or delete the single device
                status.setTitle( R.string.update_needed_title );
                // Status 2 needs exactly one updateable device and no blocked ones. An example is
                // a group of three with one sceneable device, one updateable device and one with
                // scenes firmware but no update. That device's name fills both the message and
                // specialDeviceName for later dialogs.
                status.setMessage( activity.getString( R.string.sceneable_with_upgrade_message,
                                                       updateableDevices.get( 0 ).getName() ) );
                status.setStatus( 2 );
                status.setSpecialDeviceName( updateableDevices.get( 0 ).getName() );
            }

            else
            {
                //Not all devices required to be updated. Selected devices must be deleted
                status.setTitle( R.string.update_needed_title );
                status.setMessage( activity.getString( R.string.update_some_needed_message ) );
                // Every other case with updateable devices is status 3, for example two updateable
                // plus one sceneable in a group of three, or one updateable plus one blocked.
                status.setStatus( 3 );
            }

        }

        else if ( notUpdateableDevices.size() > 0 )
        {
            // The scene flag only chooses the title and wording for status 4; the non-scene
            // message names the first blocked device.
            if ( scene )
            {
                status.setTitle( R.string.scenes_device_title );
                status.setMessage( activity.getString( R.string.scenes_device_multiple_devices_no_update_message ) );
                status.setStatus( 4 );
            }
            else
            {
                status.setTitle( R.string.drag_member_title );
                status.setMessage( activity.getString( R.string.drag_member_message_not_update,
                                                       notUpdateableDevices.get( 0 ).getName() ) );
                status.setStatus( 4 );
            }

            // When every device in a group of two or more is blocked, the wording set just above
            // is replaced with the incompatible-group message.
            if ( notUpdateableDevices.size() == ( (Group) operableItem ).getDevices().size() &&
                    ( (Group) operableItem ).getDevices().size() > 1 )
            {
                status.setTitle( R.string.scenes_device_title );
                status.setMessage( activity.getString( R.string.incompatible_group_with_scenes_message ) );
                status.setStatus( 4 );

                if ( notUpdateableDevices.size() == 1 )
                {
                    status.setSpecialDeviceName( notUpdateableDevices.get( 0 ).getName() );
                    status.setStatus( 4 );

                    if ( !scene )
                    {
                        if ( !usesScheduleV2 )
                        {
                            status.setTitle( R.string.drag_update_member_title );
                            status.setMessage( activity.getString( R.string.update_some_schedule_group_needed_message ) );
                        }

                        else
                        {
                            status.setTitle( R.string.scenes_device_title );
                            status.setMessage( activity.getString( R.string.scenes_device_multiple_devices_no_update_message ) );
                        }
                    }
                }
            }
        }

        // When neither list has entries, no setStatus call is made, so the status is whatever a
        // new MessageValidationStatus holds.
        return status;
    }

    /**
     * Runs operation at once for non-groups and for groups with status 0; otherwise it asks the
     * user first and runs operation only from a positive button. scene chooses both the positive
     * label and the message wording, and the Activity supplies the FragmentManager for every
     * dialog.
     */
    public static void checkFirmware( android.app.Activity activity, OperableItem mOperableItem, final Runnable operation, boolean scene )
    {
        final Activity mActivity = activity;
        if ( Item.Tag.GROUP.equals( mOperableItem.getTypeTag() ) )
        {
            final Group mGroup = (Group) mOperableItem;

            MessageValidationStatus status = OperableItemHelper.checkOperableItemStatus(activity, mOperableItem, scene);

            int posLabel;

            // The positive label reads as a scene confirmation for scenes and as a schedule-anyway
            // choice otherwise; status 4 below uses its own fixed label instead.
            if ( scene )
            {
                posLabel = R.string.drag_scene_positive_ok;
            }
            else
            {
                posLabel = R.string.drag_scene_positive_schedule_anyway;
            }

            switch ( status.getStatus() )
            {
                case 0:
                    operation.run();
                    break;
                // Statuses 1 and 3 share one dialog whose message is a fixed resource chosen by
                // scene, not the message stored in status.
                case 1:
                case 3:
                    // Declared inside case 1 but, by switch scoping, also visible in case 2, which
                    // assigns it on both branches before use.
                    int message;

                    if ( scene )
                    {
                        message = R.string.group_to_scene_update_member_message;
                    }
                    else
                    {
                        message = R.string.update_some_schedule_group_needed_message;
                    }


                    showAlert( mActivity.getFragmentManager(), message,
                               R.string.drag_update_member_title,
                               posLabel,
                               R.string.cancel,
                               new Runnable()
                               {
                                   @Override public void run()
                                   {
                                       operation.run();
                                   }
                               },
                               null );
                    break;
                // Status 2 formats the message with the single updateable device's name and offers
                // three buttons: proceed, update (the negative slot, which starts OTA) and cancel
                // (the neutral slot, with no action).
                case 2:
                    if ( scene )
                    {
                        message = R.string.add_sceneable_with_upgrade_message;
                    }

                    else
                    {
                        message = R.string.drag_update_member_message;
                    }

                    showAlert( mActivity.getFragmentManager(), activity.getString( message, status.getSpecialDeviceName() ),
                               R.string.drag_update_member_title,
                               posLabel,
                               R.string.update,
                               R.string.cancel,
                               new Runnable()
                               {
                                   @Override public void run()
                                   {
                                       operation.run();
                                   }
                               },
                               new Runnable()
                               {
                                   @Override public void run()
                                   {
                                       // OTA targets the device named in the message.
                                       OTAHelper.startOTA( findUpdateableDevice( mGroup ), mActivity );
                                   }
                               },
                               null );
                    break;

                case 4:
                    // A single blocked device gets OK and Cancel labels but a null positive, so
                    // the single-button branch is taken and operation is not run; with several
                    // blocked devices the user can still proceed.
                    if ( status.getNotUpdateableCount()  == 1 )
                    {
                        showAlert( mActivity.getFragmentManager(), status.getMessage(), status.getTitle(),
                                   R.string.ok, R.string.cancel, null, null );
                    }
                    else
                    {
                        showAlert( mActivity.getFragmentManager(), status.getMessage(), status.getTitle(),
                                   R.string.drag_scene_positive_ok, R.string.cancel,
                                   new Runnable()
                                   {
                                       @Override
                                       public void run()
                                       {
                                           operation.run();
                                       }
                                   },
                                   null );
                    }
                    break;
            }
        }

        else
        {
            // Non-group items skip every firmware check.
            operation.run();
        }
    }

    /**
     * Returns the first device that checkOperableItemStatus would put in updateableDevices, using
     * the same non-sceneable and update-available test. For status 2, where that list holds
     * exactly one device, this is the device named in the message. With no such device it falls
     * back to the group's first device, and an empty device list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public static Device findUpdateableDevice( Group group )
    {
        for ( Device device : group.getDevices() )
        {
            if ( !device.isSceneable() && OTAHelper.isScenesUpdateAvailable( device.getHardwareDescriptor() ) )
            {
                return device;
            }
        }
        return group.getDevices().get( 0 );
    }
}
