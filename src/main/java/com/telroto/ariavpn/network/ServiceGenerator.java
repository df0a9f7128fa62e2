package com.telroto.ariavpn.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telroto.ariavpn.R;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the web API named by the base_url setting.
 */
public class ServiceGenerator {

    public static <S> S createService(Class<S> serviceClass, Context context) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.base_url))
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks run on the main thread, where they touch the views.
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
        return retrofit.create(serviceClass);
    }
}
