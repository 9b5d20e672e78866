package com.mivorio.dev453956.app976468;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs a section's list screen as its launcher entry starts it, with the podcast host's stand-in on
 * port 8000, and opens its episode screen as a tap does.
 */
abstract class SectionScreenTest<L extends MivorioActivity> {
    private final Class<L> listClass;
    private final Class<? extends MivorioActivity> episodeClass;
    private final String[] playedUrls;
    TestHost web;
    AppHost host;
    ActivityController<L> controller;
    L screen;
    MivorioActivity episode;

    SectionScreenTest(Class<L> listClass, Class<? extends MivorioActivity> episodeClass, String... playedUrls) {
        this.listClass = listClass;
        this.episodeClass = episodeClass;
        this.playedUrls = playedUrls;
    }

    @Before
    public void setUp() throws IOException {
        web = new TestHost(8000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache("audio_cache.dat", null);
        for (String url : playedUrls) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        start();
    }

    @After
    public void tearDown() {
        web.close();
    }

    /**
     * Fresh services, and the list screen started from its launcher entry. AppHost gives every
     * bindService the binder registered last, so each intent the screens bind with is mapped to its
     * own service here.
     */
    void start() {
        host = new AppHost();
        for (String action : new String[]{"audio.action.START", "audio.action.PLAY", "AudioCache.action.START"}) {
            Class<? extends Service> cls = action.startsWith("audio") ? AudioService.class : AudioCacheService.class;
            Intent intent = new Intent("com.mivorio.dev453956.app976468." + action, null, host.app, cls);
            shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(host.app, cls), host.service(cls).onBind(intent));
        }
        controller = Robolectric.buildActivity(listClass,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, listClass)).setup();
        screen = controller.get();
        host.settle();
    }

    /** The list row at this position, laid out. */
    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    /** The entry with this title in the view's context menu, or null. */
    MenuItem entry(View view, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(host.app.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the row's context menu entry with this title; false when the menu lacks it. */
    boolean pick(int row, int title) {
        return choose(screen, entry(row(row), title));
    }

    /** Picks the entry of the episode screen's context menu (on its buttons) with this title. */
    boolean pickInEpisode(int title) {
        return choose(episode, entry(episode.findViewById(R.id.buttons), title));
    }

    private boolean choose(Activity activity, MenuItem item) {
        if (item == null) {
            return false;
        }
        activity.onContextItemSelected(item);
        host.settle();
        return true;
    }

    /** Taps the row and starts the episode screen with the intent the tap sends. */
    void openEpisode(int row) {
        row(row).performClick();
        episode = Robolectric.buildActivity(episodeClass, started()).setup().get();
        host.settle();
    }

    /** Clicks an episode view and lets a short playback run. */
    void click(int id) {
        episode.findViewById(id).performClick();
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    void option(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    Intent started() {
        return shadowOf(host.app).getNextStartedActivity();
    }
}
