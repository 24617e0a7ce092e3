/*
 * Launches the app under Robolectric and walks every page on the home list. For each page it
 * prints the visible text and saves a picture of the screen. The audio service is created and
 * registered with the shadow application first, so pages that bind to it get its binder. Each
 * click on the home list queues an activity intent, which is built and resumed. The main looper is
 * then idled, and the IntentService intents the page queued are run in order. Only after that is
 * the screen printed and drawn, so what is shown includes their results.
 */
package com.mivorio.dev455392.app982378;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Runs the app in its host: starts the launcher under Robolectric, opens each page listed on the
 * home screen, prints what each screen shows and writes a PNG of each under target/screens/.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // The host binds the audio pages to the audio service.
        final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        // From here on, bindService for that component connects to this service's binder.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audioService.onBind(null));
        final Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        show("home", home);
        // The home layout's first content child is the page list.
        final ListView pages = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < pages.getCount(); i++) {
            pages.performItemClick(pages.getChildAt(i), i, i);
            // Robolectric records started activities instead of launching them; this takes the one
            // the click just queued.
            final android.content.Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
            final Class<? extends Activity> pageClass;
            try {
                // A class name that can't be loaded fails the run with IllegalStateException.
                pageClass = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // setup runs create, start and resume with the opened intent, so the page sees its
            // extras.
            final Activity page = Robolectric.buildActivity(pageClass, opened).setup().get();
            // Runs the main-thread work the page posted while starting, before its services run.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            runIntentServices();
            show(pageClass.getSimpleName(), page);
        }
    }

    /**
     * The host runs the intents the page queued for its IntentServices (such as a playlist
     * manager's LOAD and EXPAND), one after another, as the system would.
     */
    private static void runIntentServices() {
        // Drains the queue of started services until it returns null, including any that a handled
        // intent starts in turn.
        for (android.content.Intent started; (started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                final Class<?> serviceClass = Class.forName(started.getComponent().getClassName());
                // Services that aren't IntentServices are taken off the queue without being run.
                if (IntentService.class.isAssignableFrom(serviceClass)) {
                    // onHandleIntent is protected, so it is looked up on IntentService and made
                    // accessible; each intent gets a freshly created service.
                    final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", android.content.Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(Robolectric.buildService(serviceClass.asSubclass(IntentService.class)).create().get(), started);
                    // Lets broadcasts the service sent reach the page before the next intent runs.
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void show(String name, Activity activity) throws IOException {
        System.out.println("== Screen: " + name + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "  ");
        final View root = activity.getWindow().getDecorView();
        // Measuring and laying out at a fixed 480x800 gives the views their sizes; drawing before
        // this would paint zero-sized views.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes the canvas hold real pixels.
        root.draw(new Canvas(bitmap));
        final File dir = new File("target/screens");
        dir.mkdirs();
        final File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (picture: " + file.getPath() + ")");
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // Web content isn't printed, only the URL the WebView last loaded.
            System.out.println(indent + "[web page " + Shadows.shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the listing stays flat.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
