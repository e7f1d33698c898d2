/*
 * Shows a list of strings as simple_cell rows and marks one row as selected by painting it with
 * colorAccent, while the others get the cardview_light_background color. Selection state lives in
 * the adapter: lastPosition is the selected index, lastSelected is the TextView painted as
 * selected, and isFirst preselects row 0 on first display. A tap moves the highlight and reports
 * the position to the listener given through setClickEventListener.
 */
package com.ixvitro.tvapp.Adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvitro.tvapp.Fragments.HistoryFragment;
import com.ixvitro.tvapp.R;
import com.ixvitro.tvapp.utils.LOG;

import java.util.ArrayList;

public class SimpleRecyclerAdapter extends RecyclerView.Adapter<SimpleRecyclerAdapter.ViewHolder> {

    private ArrayList<String> titles;
    private Context mContext;
    private int lastPosition = -1;
    /**
     * This listener is optional. When it is null, a tap still moves the highlight but nothing is
     * reported.
     */
    private HistoryFragment.IMethodCaller clickEventListener;

    /**
     * This view can be recycled into another row. Each bind paints the default color first, so a
     * recycled view loses the accent unless it lands on the selected position.
     */
    private TextView lastSelected;
    private TextView curSelected;
    private boolean isFirst = true;
    private AdapterType adapterType;

    public enum AdapterType {
        agency,
        date
    }

    public SimpleRecyclerAdapter(final ArrayList<String> titles, Context context, final AdapterType adapterType) {
        this.titles = titles;
        this.mContext = context;
        this.isFirst = true;
        this.adapterType = adapterType;
    }

    public void setClickEventListener(HistoryFragment.IMethodCaller listener) {
        this.clickEventListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.simple_cell, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        viewHolder.titleView.setText(titles.get(i));
        // The default color is set before the selection check so that a recycled holder does not
        // keep the accent from an earlier row.
        viewHolder.titleView.setTextColor(ContextCompat.getColor(mContext, R.color.cardview_light_background));

        // Position 0 is pre-selected on first display. The selected position is painted again
        // whenever it binds, and its view is remembered as lastSelected.
        if (i == lastPosition || (i == 0 && isFirst)) {
            // On the first display, row 0 binds with isFirst true, which sets lastPosition to 0
            // and clears isFirst. After that, only lastPosition decides which row is highlighted.
            viewHolder.titleView.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            lastSelected = viewHolder.titleView;
            lastPosition = i;

            isFirst = false;
        }
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView titleView;
        private final Context context;

        public ViewHolder(View view) {
            super(view);
            context = view.getContext();

            titleView = (TextView) view.findViewById(R.id.txt_simple_title);
            titleView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The view shown selected is repainted, and the position is kept for later binds.
            if (lastSelected != null) lastSelected.setTextColor(ContextCompat.getColor(context, R.color.cardview_light_background));

            // The view just tapped becomes both the current and the last selected view, so the
            // next tap knows which view to repaint.
            curSelected = titleView;
            curSelected.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
            lastSelected = titleView;
            // The stored position lets later binds repaint the selection after scrolling recycles
            // this view.
            lastPosition = getLayoutPosition();

            if (clickEventListener != null) {
                LOG.i(getClass().getSimpleName(), "onClickView() index:" + getLayoutPosition());

                // The listener gets the layout position at the time of the tap, which is the same
                // index stored in lastPosition.
                clickEventListener.onItemClicked(getLayoutPosition());
            }
        }
    }
}
