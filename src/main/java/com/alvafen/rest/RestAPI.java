/*
 * Declares the main API's HTTP contract for accounts and sessions, products and firmware, rating
 * info, location change sync, image uploads, phone verification and push-notification tokens.
 * Bodies use form conversion or AvionHttpMessageConverter over AviOnRequestFactory. The methods
 * with no parameters send no body, even where they are PUT or POST.
 */
package com.alvafen.rest;

import com.alvafen.app.FCMToken;

import org.androidannotations.rest.spring.annotations.Body;
import org.androidannotations.rest.spring.annotations.Delete;
import org.androidannotations.rest.spring.annotations.Get;
import org.androidannotations.rest.spring.annotations.Path;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Put;
import org.androidannotations.rest.spring.annotations.Rest;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

@Rest(
    rootUrl = "https://api.lighting.example",
    converters = { FormHttpMessageConverter.class, AvionHttpMessageConverter.class },
    requestFactory = AviOnRequestFactory.class
)
public interface RestAPI {

  RestTemplate getRestTemplate();

  @Post("/users")
  CreateUserResponse createUser(@Body CreateUser info);

  @Get("/user")
  FetchUserResponse fetchUser();

  @Post("/sessions")
  CreateSessionResponse createSession(@Body CreateSession info);

  @Put("/sessions")
  CreateSessionResponse updateSession();

  @Delete("/sessions")
  void deleteSession();

  @Post("/user/resend")
  void resendValidationEmail();

  @Put("/user")
  void changeEmail(@Body ChangeEmailRequest changeEmailRequest);

  @Get("/products")
  Products getAllProducts();

  // The firmware id fills the path, and the type query is fixed to OTA.
  @Get("/firmwares/{firmId}/download?type=OTA")
  FirmwareImage getFirmwareImageURL(@Path int firmId);

  @Get("/rating_info")
  RatingResponse getRatingInfoAndConfiguration();

  @Post("/rating_info")
  void updateRatingInfo(@Body RatingInfo ratingInfo);

  // The given timestamp is substituted into the updated_at query parameter.
  @Get("/changes?updated_at={updatedAt}")
  LocationsChangeResponse getChanges(@Path  long updatedAt);

  @Post("/changes/regenerate")
  LocationsChangeResponse regenerateChanges();

  // Posts local changes, and the reply is parsed into PushChangesResponse.
  @Post("/changes")
  PushChangesResponse pushChanges(@Body PushChanges info);

  // The location id, entity type and entity id all fill the path, and the image goes in the body.
  @Put("/locations/{locationAvid}/{entityType}/{entityId}/upload")
  LocationsChangeResponse sendImage(@Path int locationAvid, @Path String entityType,
      @Path int entityId, @Body ImageChange imageChange);

  @Post("/phone")
  CreatePhoneResponse createPhone(@Body CreatePhone phone);

  @Post("/phone/confirmation")
  void validatePhone(@Body ValidatePhone pin);

  @Post("/push_notifications/token")
  void sendPushNotificationToken(@Body FCMToken firebaseId);

  @Post("/push_notifications/test")
  void firePushNotificationTest();
}
