package helper;

import android.os.Handler;
import android.os.Looper;

import com.melnelio.rio.seafarerportalandroid.AppConfig;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit on the server of AppConfig.URL_SERVER (read at each call), replies read with Gson and
 * callbacks delivered on the main thread.
 */
public class APIClient {

    public static Retrofit getClient() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(AppConfig.URL_SERVER)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .build();
    }
}
