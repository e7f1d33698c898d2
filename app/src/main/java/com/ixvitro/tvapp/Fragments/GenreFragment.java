/*
 * Builds a genre grid: onCreateView inflates the layout, picks two or four columns from isTablet,
 * and binds the big_genre string array to a GenreRecyclerAdapter. onConfigurationChanged later
 * swaps in a new layout manager chosen by orientation instead, so the column rule at creation and
 * after a change can differ. The inherited setNotificationView is called once per view creation.
 */
package com.ixvitro.tvapp.Fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvitro.tvapp.Adapters.GenreRecyclerAdapter;
import com.ixvitro.tvapp.Data.Model.Program;
import com.ixvitro.tvapp.R;

/**
 * Shows the big-genre names from resources as a vertical grid.
 */
public class GenreFragment extends PageFragment {

    private RecyclerView mGenreRecyclerView;
    private RecyclerView.LayoutManager mGenreLayoutManager;
    private RecyclerView.Adapter mGenreAdapter;
    private String[] mBigGenreNames;


    /**
     * ファクトリーメソッド
     */
    public static GenreFragment newInstance() {
        Bundle args = new Bundle();
        GenreFragment fragment = new GenreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_page_genre, container, false);

        mGenreRecyclerView = (RecyclerView)view.findViewById(R.id.recview_genre);
        mGenreRecyclerView.setHasFixedSize(true);
        //タブレットだったら4列
        if(isTablet(getContext())){
            mGenreLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        }else {
            mGenreLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        }
        mGenreRecyclerView.setLayoutManager(mGenreLayoutManager);

        // The adapter gets this array as loaded, so the grid shows one cell per entry in resource
        // order.
        mBigGenreNames = getResources().getStringArray(R.array.big_genre);
        mGenreAdapter = new GenreRecyclerAdapter(mBigGenreNames, true, getContext());
        mGenreRecyclerView.setAdapter(mGenreAdapter);

        //定期情報を取得
        this.setNotificationView(view, 1);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Here the column count follows orientation rather than screen size, so a phone in
        // landscape also gets four columns.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mGenreLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        } else {
            mGenreLayoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        }
        // Assigning the field alone changes nothing. The new manager must be set on the view.
        mGenreRecyclerView.setLayoutManager(mGenreLayoutManager);
    }

    /**
     * The mask keeps only the size bits of screenLayout, so other layout flags can't affect the
     * result.
     */
    public boolean isTablet(Context context) {
        // For example, a screen reporting SCREENLAYOUT_SIZE_NORMAL matches neither size, so this
        // returns false and onCreateView uses two columns. LARGE or XLARGE returns true and gives
        // four.
        boolean xlarge = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean large = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        return (xlarge || large);
    }

    @Override
    public void setCurrentActionProgram(Program current_program){
    }


}
