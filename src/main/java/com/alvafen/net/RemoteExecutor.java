/*
 * Base for REST client beans. After injection it sets the auth interceptor on the subclass's
 * RestTemplate. It also exposes a ReentrantLock that callers use to run remote work one thread at
 * a time. lock and unlock must be paired on the same thread, and destroy releases a hold that the
 * destroying thread still has.
 */
package com.alvafen.net;

import android.content.Context;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.rest.MyAuthInterceptor;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@EBean
public abstract class RemoteExecutor implements DisposableBean {

    @RootContext
    protected Context context;

    @Bean
    protected AviOnSession session;

    @Bean
    protected MyAuthInterceptor authInterceptor;

    @SuppressWarnings("all")
    @AfterInject
    protected void initAuth() {
        final RestTemplate restTemplate = getRestTemplate();
        // A new one-element list replaces any interceptors the template had.
        final List<ClientHttpRequestInterceptor> interceptors = Lists.newArrayList();
        interceptors.add(authInterceptor);
        restTemplate.setInterceptors(interceptors);
    }

    private final ReentrantLock REENTRANT_LOCK = new ReentrantLock();

    public boolean isLocked() {
        return REENTRANT_LOCK.isLocked();
    }

    public void lock() {
        AviOnLogger.d(getTag(), "Locking");
        REENTRANT_LOCK.lock();
    }

    public void unlock() {
        AviOnLogger.d(getTag(), "Unlocking");
        // ReentrantLock.unlock throws IllegalMonitorStateException when the current thread holds
        // no lock; unlockIfNeeded avoids this by checking first.
        REENTRANT_LOCK.unlock();
    }

    public void unlockIfNeeded() {
        // Releases only one hold, so a thread that locked twice still holds the lock.
        if (REENTRANT_LOCK.isHeldByCurrentThread()) {
            unlock();
        }
    }

    @Override
    public void destroy(){
        unlockIfNeeded();
    }

    protected abstract RestTemplate getRestTemplate();

    protected abstract String getTag();
}
