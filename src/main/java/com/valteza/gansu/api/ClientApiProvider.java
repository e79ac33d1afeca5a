/*
 * Builds one Retrofit client for the host from ValtezaConfig, with Gson parsing and RxJava call
 * adapters, and publishes itself through a static instance. The constructor must run before
 * getInstance is used, and ValtezaConfig must already exist because its host is read here.
 */
package com.valteza.gansu.api;

import android.content.Context;

import com.valteza.gansu.utils.ValtezaConfig;

import java.lang.reflect.Proxy;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit at the configured host. Calls run when subscribed, on the subscribing thread.
 */
public class ClientApiProvider {
    private static ClientApiProvider instance;

    private final Retrofit retrofit;
    private ClientApi clientApi;

    public ClientApiProvider(Context context) {
        retrofit = new Retrofit.Builder()
                .baseUrl(ValtezaConfig.getInstance().getHost())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        // getInstance returns null until a provider is constructed, and a later construction
        // replaces the earlier one.
        instance = this;
    }

    public static ClientApiProvider getInstance() {
        return instance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * The API through ProxyHandler, which renews an expired session and retries the call.
     */
    public synchronized ClientApi getClientApi() {
        // synchronized makes concurrent first calls share one proxy.
        if (clientApi == null) {
            clientApi = (ClientApi) Proxy.newProxyInstance(ClientApi.class.getClassLoader(),
                    new Class<?>[]{ClientApi.class}, new ProxyHandler(retrofit.create(ClientApi.class)));
        }
        return clientApi;
    }
}
