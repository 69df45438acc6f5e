/*
 * Creates ItemViewModel instances bound to a Context and fills their collaborator fields through
 * each collaborator's getInstance_ factory. The context passed to getInstance_ or rebind is the
 * one handed to those factories.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.domain.Item;
import com.alvafen.persistence.FirmwareManager_;

public final class ItemViewModel_<T extends Item, V extends ViewModelContext> extends ItemViewModel<T, V> {
   private Context context_;

   private ItemViewModel_(Context context) {
       context_ = context;
       init_();
   }

   public static <T extends Item, V extends ViewModelContext> ItemViewModel_<T, V> getInstance_(Context context) {
       return new ItemViewModel_<T, V>(context);
   }

   /**
    * Must run after context_ is assigned, because four of the five lookups pass context_ to their
    * factory. Only the application lookup takes no context.
    */
   private void init_() {
       application = AviOnApplication_.getInstance();
       session = AviOnSession_.getInstance_(context_);
       locationService = LocationService_.getInstance_(context_);
       hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
       firmwareManager = FirmwareManager_.getInstance_(context_);
   }

   /**
    * Replaces the context and runs init_ again, so every collaborator field is fetched anew for
    * the new context.
    */
   public void rebind(Context context) {
       context_ = context;
       init_();
   }

}
