/*
 * Registers this phone's push token with the account service on a background thread. It also turns
 * a type, a title and a message into a local notification posted under that type's fixed id. The
 * REST client gets its auth interceptor in afterInject, before any call is made. On Android O and
 * later, each build first creates the notification channel the builder names.
 */
package com.alvafen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.rest.MyAuthInterceptor;
import com.alvafen.rest.RestAPI;
import com.google.common.collect.Lists;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.client.ClientHttpRequestInterceptor;

/**
 * Sends this phone's push token to the account service, and builds and shows the app's local
 * notifications, one notification id per type.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AviOnNotificationsManager {

    private static final String TAG = AviOnNotificationsManager.class.getSimpleName();

    /**
     * Both notification types share this channel, whose user-visible name is the app label.
     */
    private static final String CHANNEL_ID = "avion";

    public enum NotificationType {
        /**
         * Each value is the id passed to notify, so posting the same type again replaces its
         * earlier notification instead of adding a second one.
         */
        COUNTDOWN_ACTIVE(1),
        COUNTDOWN_FINISHED(2);

        private final int id;

        NotificationType(int id) {
            this.id = id;
        }
    }

    @RootContext
    protected Context context;

    @Bean
    protected MyAuthInterceptor authInterceptor;

    @RestService
    protected RestAPI myRestClient;

    @AfterInject
    void afterInject() {
        // Every call carries the session through the auth interceptor.
        List<ClientHttpRequestInterceptor> interceptors = Lists.newArrayList();
        interceptors.add(authInterceptor);
        // The list is set as a whole, so this auth interceptor is the only one on the template.
        myRestClient.getRestTemplate().setInterceptors(interceptors);
    }

    /**
     * Failures are only logged; the token is sent again at the next login.
     */
    @Background
    public void registerPushNotificationsToken() {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            AviOnLogger.i(TAG, "registerPushNotificationsToken: " + token);
            // When there is no token yet (null), nothing is sent. The catch covers both the token
            // lookup and the REST call.
            if (token != null) {
                myRestClient.sendPushNotificationToken(new FCMToken(token));
            }
        } catch (Exception ex) {
            AviOnLogger.i(TAG, "error on registerPushNotificationsToken(): " + ex.toString());
        }
    }

    public int getNotificationId(NotificationType type) {
        return type.id;
    }

    public Notification buildNotification(NotificationType type, String title, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The platform allows creating a channel with an id that already exists, so repeating
            // this on every build does not fail.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT);
            getNotificationManager().createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(NotificationType.COUNTDOWN_FINISHED.equals(type))
                .setOngoing(NotificationType.COUNTDOWN_ACTIVE.equals(type))
                .build();
    }

    public void sendLocalNotification(NotificationType type, String title, String message) {
        getNotificationManager().notify(getNotificationId(type), buildNotification(type, title, message));
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
