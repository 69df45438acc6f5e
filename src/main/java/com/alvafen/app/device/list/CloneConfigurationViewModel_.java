/*
 * Subclass of CloneConfigurationViewModel that fills its collaborator fields from a Context and
 * runs cloneConfiguration off the UI thread. Every getInstance_ call constructs a new object, so
 * callers never share one. rebind swaps the context and fetches every collaborator again.
 */
package com.alvafen.app.device.list;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.device.details.CreeBacklightControllerDetailsViewModel_;
import com.alvafen.app.device.details.EcoControllerDetailsViewModel_;
import com.alvafen.app.device.details.McWongControllerDetailsViewModel_;
import com.alvafen.domain.Controller;
import com.alvafen.persistence.FirmwareManager_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.jetbrains.annotations.NotNull;

public final class CloneConfigurationViewModel_
    extends CloneConfigurationViewModel
{

    /**
     * Context that init_ uses for every getInstance_ lookup; rebind replaces it.
     */
    private Context context_;

    private CloneConfigurationViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static CloneConfigurationViewModel_ getInstance_(Context context) {
        return new CloneConfigurationViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        ecoControllerDetailsViewModel = EcoControllerDetailsViewModel_.getInstance_(context_);
        mcWongControllerDetailsViewModel = McWongControllerDetailsViewModel_.getInstance_(context_);
        creeBacklightControllerDetailsViewModel = CreeBacklightControllerDetailsViewModel_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        // Running init_ again replaces all collaborator fields, including the three details view
        // models, with instances obtained from the new context.
        init_();
    }

    @Override
    public void cloneConfiguration(@NotNull final List<? extends Controller> controllersSelection) {
        // Returns at once and the parent cloneConfiguration runs on a background thread, so
        // callers get neither a result nor an exception; any Throwable goes to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    CloneConfigurationViewModel_.super.cloneConfiguration(controllersSelection);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

}
