/*
 * Drives the app under Robolectric rather than checking results. It sets up the launcher and, when
 * a screen property is given, hands back stub binders for AudioService and AudioCacheService. It
 * then clicks the launcher row whose text equals that screen's title and builds the activity the
 * click started. Next it runs the intent services that activity started, against a local HTTP
 * server. Finally it prints the visible texts and draws the window into a 480x800 PNG.
 */
package com.mivorio.dev653890.app652487;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

/**
 * The app's start on the Robolectric host (not part of the test run): opens the launcher, or with
 * -Dscreen=Audio1785xx taps that screen's row in it, then prints the texts the screen shows and
 * saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity shown = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // An empty property leaves the launcher as the screen shown.
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // The platform's binding: a screen gets the running services' binders.
            Application app = RuntimeEnvironment.getApplication();
            AudioService audio = Robolectric.buildService(AudioService.class).create().get();
            // Any bind to AudioService by component name gets this service's binder.
            // AudioCacheService is served only for a bind that uses this exact intent.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
            Intent cache = new Intent(app, AudioCacheService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                    new ComponentName(app, AudioCacheService.class),
                    Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
            ListView list = ((LauncherActivity) shown).getListView();
            // The title is found by resource name, screen + "_activity_title". If no such string
            // exists, getString fails with Resources.NotFoundException.
            String title = shown.getString(shown.getResources().getIdentifier(
                    screen + "_activity_title", "string", shown.getPackageName()));
            for (int i = 0; i < list.getCount(); i++) {
                // Every row whose item equals the title gets clicked, with a null view and
                // position i as its id. If none matches, no activity is started, and next below is
                // null.
                if (title.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, i);
                }
            }
            Intent next = shadowOf(shown).getNextStartedActivity();
            // The started activity is built from the class named in the intent and set up with
            // that intent, so it gets the launcher's extras.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // Runs only after setup, since the screen starts its services while it is being set
            // up.
            runStartedServices(app);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = shown.getWindow().getDecorView();
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " - " + shown.getTitle());
        print(root);
        // Measured and laid out at exactly 480x800 so the drawing fills the bitmap of that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory: target/start-<activity class>.png.
        File png = new File("target", "start-" + shown.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Runs the intent services the screen started (its playlist manager), as their worker threads
     * would, while the sample lists are served on this machine's 127.0.0.1:8000.
     */
    private static void runStartedServices(Application app) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            // Every path gets the same one-entry M3U: a stream titled "Listed stream" at the
            // relative uri "stream".
            byte[] body = "#EXTINF:-1,Listed stream\nstream\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // onHandleIntent is protected on IntentService, so it is fetched by reflection and
            // made accessible. invoke still dispatches to each subclass's override.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            // Polls until no started service is left. Services started while earlier ones were
            // handled are therefore run too.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                Class<?> type = Class.forName(i.getComponent().getClassName());
                // Started services that are not IntentServices are taken off the queue but never
                // run.
                if (IntentService.class.isAssignableFrom(type)) {
                    handle.invoke(Robolectric.buildService(type.asSubclass(Service.class), i)
                            .create().get(), i);
                }
                // Delivers whatever a service posted to the main thread before the next service
                // runs.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Runs in finally, so the port is released even when a service throws.
            server.stop(0);
        }
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
     * children, and empty TextViews print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
