/*
 * Lets the user choose low, medium or high sensitivity and reports the choice on the event bus.
 * Once views are bound, the starting level comes from the configuredSensitivity extra. Tapping a
 * level puts SaveCancelHelper into edit mode and selects that level. Save posts a
 * SensitivityConfiguredEvent with the current sensitivityValue and closes the screen, while cancel
 * or the home button close it without posting anything.
 */
package com.alvafen.app.device.details;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.bus.SensitivityConfiguredEvent;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_sensitivity)
public class SensitivityConfigActivity
    extends AuthorizedAviOnActivity
    implements SaveCancelHelper.SaveCancelInterface {

    //**********************************************************************************************
    //  TYPE
    //**********************************************************************************************
    public static final int SENSITIVITY_LOW = 1;
    public static final int SENSITIVITY_MEDIUM = 2;
    public static final int SENSITIVITY_HIGH = 3;
    public static String TAG = "SensitivityConfigActivity";

    /**
     * Level supplied by the caller; 1 to 3 match the constants, and any other value is shown as
     * high.
     */
    @Extra
    protected int configuredSensitivity;

//**********************************************************************************************
//  UI
//**********************************************************************************************
    @ViewById(R.id.sensitivity_low)
    public Button sesitivityLow;

    @ViewById(R.id.sensitivity_medium)
    public Button sesitivityMedium;

    @ViewById(R.id.sensitivity_high)
    public Button sesitivityHigh;

    @ViewById(R.id.level_type_name)
    public TextView sesitivityTitle;

    @Bean
    protected SaveCancelHelper saveCancelHelper;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(getResources().getString(R.string.sensitivity));
    }

    @AfterViews
    protected void afterViews() {

        sesitivityTitle.setText(getResources().getString(R.string.sensitivity).toUpperCase());
        // The helper is set up before setInitialValues, and the initial selection does not enable
        // edit mode; only a tap does that.
        saveCancelHelper.init(this, this, getString(R.string.save));
        setInitialValues();
    }

    protected void setInitialValues() {
        switch (this.configuredSensitivity) {
            case SENSITIVITY_LOW: {
                selectLow();
                break;
            }
            case SENSITIVITY_MEDIUM: {
                selectMedium();
                break;
            }
            case SENSITIVITY_HIGH: {
                selectHigh();
                break;
            }
            // Any value outside 1 to 3, for example 0, falls back to high, so exactly one button
            // is selected once setup finishes.
            default:
                selectHigh();
                break;
        }
    }

    @Click(R.id.sensitivity_low)
    public void sensitivityLow() {
        saveCancelHelper.enableEditMode();
        selectLow();
    }
    @Click(R.id.sensitivity_medium)
    public void sensitivityMedium() {
        saveCancelHelper.enableEditMode();
        selectMedium();
    }
    @Click(R.id.sensitivity_high)
    public void sensitivityHigh() {
        saveCancelHelper.enableEditMode();
        selectHigh();
    }

    /**
     * Value sent on save; its LOW default is overwritten by setInitialValues during view setup,
     * before the user can act.
     */
    private int sensitivityValue = SENSITIVITY_LOW;

    /**
     * Each select method sets sensitivityValue and all three buttons' selected state together,
     * keeping exactly one button selected and in step with the stored value.
     */
    private void selectLow() {
        sensitivityValue = SENSITIVITY_LOW;
        sesitivityLow.setSelected(true);
        sesitivityMedium.setSelected(false);
        sesitivityHigh.setSelected(false);
    }

    private void selectMedium() {
        sensitivityValue = SENSITIVITY_MEDIUM;
        sesitivityLow.setSelected(false);
        sesitivityMedium.setSelected(true);
        sesitivityHigh.setSelected(false);
    }

    private void selectHigh() {
        sensitivityValue = SENSITIVITY_HIGH;
        sesitivityLow.setSelected(false);
        sesitivityMedium.setSelected(false);
        sesitivityHigh.setSelected(true);
    }

    protected void backToHome() {
        // Hides any shown progress indicator before the activity finishes.
        unpublishProgress();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only home is acted on, but true is returned for every item, so no item falls through to
        // other handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                backToHome();
                break;
        }

        return true;
    }

    @Override
    public void onSaveSelected() {
        // The second argument is always false; sensitivityValue is 1, 2 or 3 because only the
        // select methods write it.
        eventManager.post(new SensitivityConfiguredEvent(sensitivityValue, false));
        backToHome();
    }

    @Override
    public void onCancelSelected() {
        backToHome();
    }
}
