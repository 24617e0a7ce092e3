package com.mivorio.dev455392.app982378;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio540726Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio540726> controller;
    private Audio540726 page;

    @Before
    public void setUp() {
        // Every track lasts a minute and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part: runs the services the app started. */
    private void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            final String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            }
            idle();
        }
    }

    private Audio540726 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio540726.class, intent).setup();
        page = controller.get();
        idle();
        return page;
    }

    private Audio540726 openFromHome() {
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Tones", list.getAdapter().getItem(1));
        list.performItemClick(list.getChildAt(1), 1, 1);
        return open(shadowOf(home).getNextStartedActivity());
    }

    private View row(int position) {
        final RecyclerView list = page.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        page.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void opensListsAndPlaysThroughTheService() {
        openFromHome();
        assertEquals("Tones", page.getSupportActionBar().getTitle());
        assertEquals("Middle tone", ((TextView) row(1).findViewById(R.id.row_title)).getText());
        assertEquals("One second at 440 Hz", ((TextView) row(1).findViewById(R.id.row_description)).getText());
        assertEquals("No track", text(R.id.track_title));

        row(1).performClick();
        runServices();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Middle tone", text(R.id.track_title));
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals("1:00", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", text(R.id.time_current));
        final SeekBar seekBar = page.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 3000);

        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, page.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        tap(R.id.next);
        assertEquals("High tone", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Middle tone", text(R.id.track_title));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }
}
