/*
 * Drives an audio screen as a user would, with every service that screen binds hosted by a
 * ServiceHost created with the driver. After each tap or menu choice, deliver runs whatever the
 * screen started, so the checks see the services' finished work. Media lengths and tags are given
 * before the services are created, so their players find them. The static helpers lay out the list
 * and read texts, and waitFor polls the main looper for work on other threads.
 */
package com.mivorio.dev614087.app987769;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives an audio screen as a user does: starts it from the launcher with its services hosted,
 * taps views and rows, and picks items of a row's menu, letting the services do their work.
 */
final class ScreenDriver {
    final ServiceHost host = new ServiceHost();
    /**
     * The AudioService the screen binds to, created by the host, whose modes the repeat and
     * shuffle taps are checked against.
     */
    final AudioService service;

    ScreenDriver() throws Exception {
        Host.giveMediaInfo();
        service = host.createBoundServices();
    }

    <T extends Activity> T start(Class<T> screen) throws Exception {
        // setup runs the activity through create, start and resume; visible attaches its views so
        // taps and layout work.
        T activity = Robolectric.buildActivity(screen).setup().visible().get();
        host.deliver();
        return activity;
    }

    void tap(View view) throws Exception {
        view.performClick();
        host.deliver();
    }

    /** Taps the repeat, then the shuffle indicator, checking each toast and the mode it sets. */
    void tapRepeatAndShuffle(Activity activity) throws Exception {
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The first tap on repeat sets ONE_TRACK.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    /** Long-presses the row and picks the menu item with the given title. */
    void choose(Activity activity, int position, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                activity.onContextItemSelected(menu.getItem(i));
                host.deliver();
                return;
            }
        }
        throw new AssertionError("no " + activity.getString(title) + " on row " + position);
    }

    /** Lets the main thread run until the condition holds, as background work finishes. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, without failing, so the caller's
        // own assertion reports a timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
    }

    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A fixed 480 by 800 layout makes the RecyclerView bind its rows; rows outside that area
        // get no holder, and the lookup gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searches the whole window, so ids outside the content view are found too.
        return text(activity.getWindow().getDecorView(), id);
    }
}
