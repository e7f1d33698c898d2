/*
 * Drives the history tab of the main screen against the stub server after logging in as user1: the
 * channel strip, the date strip and the program list below them. Expected contents are computed
 * from StubServer.guide and the account's frequencies, and the request parameters the app sent are
 * read back from StubServer.LAST_REQUESTS. The static helpers wait with idleUntil until views are
 * attached and bound before reading them; TabsTest reuses failureDialog, while this class uses
 * TabsTest's find and text. The screen is set to 1000 by 1600 dp.
 */
package com.ixvitro.tvapp.Fragments;

import static com.ixvitro.tvapp.TestSupport.idleUntil;
import static com.ixvitro.tvapp.Fragments.TabsTest.find;
import static com.ixvitro.tvapp.Fragments.TabsTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixvitro.tvapp.Activities.MainActivity;
import com.ixvitro.tvapp.Activities.ProgramActivity;
import com.ixvitro.tvapp.Activities.TerminalChannelActivity;
import com.ixvitro.tvapp.Api.common.ApiConstant;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.TestSupport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Account;
import stubs.server.Guide;
import stubs.server.StubServer;

import tcking.github.com.giraffeplayer.GiraffePlayer;

/** The recording history tab, the first one shown after login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h1600dp")
public class HistoryTest {

    @Test
    public void historyShowsChannelsDatesAndTheProgramsOfAChannelAndDate() {
        MainActivity main = TestSupport.openMain("user1", "pass1").get();
        View v = page(main);
        RecyclerView channels = v.findViewById(R.id.rec_his_bcname), dates = v.findViewById(R.id.rec_his_date),
                list = v.findViewById(R.id.rec_his_programs);
        Account a = StubServer.account("user1");
        // A channel counts as recorded when its frequency is among the account's frequencies;
        // guide order is kept.
        List<Guide.Channel> recorded = StubServer.guide.channels.stream().filter(c -> a.frequencies.contains(c.frequency))
                .collect(Collectors.toList());
        // The channel strip must hold one entry per recorded channel plus the leading entry for
        // all channels.
        idleUntil("the history", 20000, () -> v.findViewById(R.id.lay_loading_bar_history).getVisibility() == View.GONE
                && channels.getAdapter().getItemCount() == recorded.size() + 1 && dates.getChildCount() > 1 && list.getChildCount() > 0);

        List<String> names = new ArrayList<>(List.of(main.getString(R.string.all_bc)));
        recorded.forEach(c -> names.add(c.bcname));
        assertEquals(names, strip(channels));
        // on air, then the recorded days newest first: today back to the day of the oldest recording
        long now = System.currentTimeMillis() / 1000;
        // Start of the earliest program the guide counts as recorded for the account as of now;
        // getAsLong throws if there is none.
        long oldest = StubServer.guide.programs.stream().filter(p -> Guide.recorded(p, a, now)).mapToLong(p -> p.start).min().getAsLong();
        List<String> days = strip(dates);
        assertEquals(main.getString(R.string.broadcasting), days.get(0));
        assertEquals(day(main, now), days.get(1));
        assertEquals(day(main, oldest), days.get(days.size() - 1));
        // With all channels and the on-air date selected, the list holds each recorded channel's
        // current program; both sides are sorted, so row order is not checked.
        assertEquals(titles(recorded.stream().map(c -> StubServer.guide.onAir(c.tsid10, now))), shown(list));

        // one channel, on air
        click(channels, 1);
        idleUntil("the channel", 10000, () -> list.getAdapter().getItemCount() == 1);
        // Picking one channel sends its tsid10 alone in the on-air request.
        assertEquals(recorded.get(0).tsid10, StubServer.LAST_REQUESTS.get("/service/Program/Program/nowOnAir").get("tsids"));
        assertEquals(StubServer.guide.onAir(recorded.get(0).tsid10, now).title, shown(list).get(0));

        // that channel on yesterday: the programs that started in the day, in pages of ten
        click(dates, 2);
        idleUntil("the day", 10000, () -> v.findViewById(R.id.btn_his_load_more).getVisibility() == View.VISIBLE);
        Map<String, String> search = StubServer.LAST_REQUESTS.get("/service/Program/Search/search");
        assertEquals(recorded.get(0).tsid10, search.get("tsids"));
        // The search window's bounds in epoch seconds; the label at date position 2 must be the
        // day of its start, and the rows must be exactly the channel's programs starting in [from,
        // to).
        long from = Long.parseLong(search.get("starttime")), to = Long.parseLong(search.get("endtime"));
        assertEquals(day(main, from), days.get(2));
        assertEquals(titles(StubServer.guide.programs.stream().filter(p -> p.channel == recorded.get(0) && p.start >= from && p.start < to)),
                shown(list));
        // A second page adds no rows here: it is requested with page 2, the row count stays the
        // same and the load-more button hides.
        int rows = list.getAdapter().getItemCount();
        v.findViewById(R.id.btn_his_load_more).performClick();
        idleUntil("the last page", 10000, () -> v.findViewById(R.id.btn_his_load_more).getVisibility() == View.GONE);
        assertEquals("2", StubServer.LAST_REQUESTS.get("/service/Program/Search/search").get("page"));
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    @Test
    public void aRowOpensTheProgramWithTheStreamingTypeOfTheDatePosition() {
        MainActivity main = TestSupport.openMain("user1", "pass1").get();
        View v = page(main);
        RecyclerView dates = v.findViewById(R.id.rec_his_date), list = v.findViewById(R.id.rec_his_programs);
        idleUntil("the dates", 20000, () -> dates.getChildCount() > 2 && list.getChildCount() > 0);
        // Date positions paired with the streaming type their rows open with: 1 (today) gives
        // EVENT, 2 gives VOD, 0 (on air) gives LIVE.
        int[] types = {GiraffePlayer.STREAMING_TYPE_EVENT, GiraffePlayer.STREAMING_TYPE_VOD, GiraffePlayer.STREAMING_TYPE_LIVE};
        int[] positions = {1, 2, 0};
        for (int i = 0; i < types.length; i++) {
            // Cleared so the wait below sees this iteration's request, not one left from the
            // previous date.
            StubServer.LAST_REQUESTS.clear();
            click(dates, positions[i]);
            // Position 0 loads through the on-air call, the others through search.
            String path = positions[i] == 0 ? "/service/Program/Program/nowOnAir" : "/service/Program/Search/search";
            idleUntil("the list", 10000, () -> StubServer.LAST_REQUESTS.containsKey(path) && list.findViewHolderForAdapterPosition(0) != null);
            View row = list.findViewHolderForAdapterPosition(0).itemView;
            row.findViewById(R.id.txt_np_title).performClick();
            Intent opened = TestSupport.nextStarted(main, 5000);
            assertEquals(ProgramActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(text(row, R.id.txt_np_title), ((Program) opened.getSerializableExtra("program_info")).title);
            assertEquals(types[i], opened.getIntExtra("streaming_type", -1));
        }
    }

    @Test
    public void aFailedOnAirOrDatedRequestOffersTheReconnectDialog() {
        MainActivity main = TestSupport.openMain("user1", "pass1").get();
        View v = page(main);
        RecyclerView channels = v.findViewById(R.id.rec_his_bcname), dates = v.findViewById(R.id.rec_his_date);
        idleUntil("the history", 20000, () -> v.findViewById(R.id.lay_loading_bar_history).getVisibility() == View.GONE
                && channels.getChildCount() > 1 && dates.getChildCount() > 2);
        String key = ApiConstant.AUTH_KEY;
        // AUTH_KEY is static and shared with later tests, so the real key is put back in finally
        // whether or not the dialogs appear.
        ApiConstant.AUTH_KEY = "expired";
        try {
            click(channels, 1);
            // The dialog from the channel click is dismissed and passed to the second wait, which
            // then accepts only a newer dialog from the date request.
            Dialog onAir = failureDialog(null);
            onAir.dismiss();
            click(dates, 2);
            failureDialog(onAir);
        } finally {
            ApiConstant.AUTH_KEY = key;
        }
    }

    /**
     * Waits for a showing dialog that holds btn_reconnect and is not the given one; null accepts
     * any such dialog.
     */
    static Dialog failureDialog(Dialog before) {
        idleUntil("the failure dialog", 10000, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.btn_reconnect) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void withoutChannelsItOffersTheChannelSettings() {
        // Started before the account is edited; its frequencies are emptied before login and
        // restored from a copy in finally.
        TestSupport.startServer();
        Account a = StubServer.account("user1");
        Set<String> frequencies = new HashSet<>(a.frequencies);
        a.frequencies.clear();
        try {
            MainActivity main = TestSupport.openMain("user1", "pass1").get();
            idleUntil("the dialog", 20000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // With no frequencies the app asks to set channels, and the positive button opens
            // TerminalChannelActivity.
            assertEquals(main.getString(R.string.msg_set_channel),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(TerminalChannelActivity.class.getName(), TestSupport.nextStarted(main, 5000).getComponent().getClassName());
        } finally {
            a.frequencies.addAll(frequencies);
        }
    }

    /**
     * Waits until the history fragment is attached and has a view, then returns that view.
     */
    static View page(MainActivity main) {
        idleUntil("the history page", 10000, () -> find(main, HistoryFragment.class) != null
                && find(main, HistoryFragment.class).getView() != null);
        return find(main, HistoryFragment.class).getView();
    }

    /**
     * Builds the date strip's label for an instant in local time: MONTH counts from 0, hence + 1,
     * and DAY_OF_WEEK counts from 1 for Sunday, hence - 1 into week_day; a Monday, 3 December
     * gives "12/3(" + week_day[1] + ")".
     */
    static String day(MainActivity main, long epochSeconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochSeconds * 1000);
        return (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "("
                + main.getResources().getStringArray(R.array.week_day)[c.get(Calendar.DAY_OF_WEEK) - 1] + ")";
    }

    /**
     * Clicks the entry's title view, not the whole row, after holder has scrolled it into view.
     */
    static void click(RecyclerView strip, int position) {
        holder(strip, position).findViewById(R.id.txt_simple_title).performClick();
    }

    /** The strip's entry at the position, scrolled into view. */
    static View holder(RecyclerView strip, int position) {
        // Off-screen positions have no bound holder, so the strip scrolls first and waits for the
        // holder before reading it.
        strip.scrollToPosition(position);
        idleUntil("entry " + position, 5000, () -> strip.findViewHolderForAdapterPosition(position) != null);
        return strip.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads every entry's title by scrolling each into view in turn.
     */
    static List<String> strip(RecyclerView strip) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++)
            texts.add(text(holder(strip, i), R.id.txt_simple_title));
        return texts;
    }

    /** Sorted: rows with the same start have no fixed order. */
    static List<String> titles(Stream<Guide.Program> programs) {
        return programs.map(p -> p.title).sorted().collect(Collectors.toList());
    }

    /**
     * Does not scroll, so every row must already be laid out; the titles are sorted to match
     * titles().
     */
    static List<String> shown(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.txt_np_title));
        Collections.sort(texts);
        return texts;
    }
}
