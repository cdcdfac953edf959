/*
 * Fragment that lists every stored counter as a column of ListItemView rows. onCreateView must run
 * first, since it creates the ListManager and finds the container that every other method writes
 * to; buildList(true) then loads the counters that later calls edit in memory and in the store.
 * Rows call back into remove and changeMainCounter. The host activity must implement
 * OnFragmentInteractionListener and is told when the main counter changes, whose id the preference
 * "counter_id" holds, -1 when unset.
 */
package com.ixrobex.counter;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link com.ixrobex.counter.ListFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ListFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    private ListManager listManager;
    private View v;
    private LinearLayout list_container;
    /**
     * counters stays null until buildList(true) runs, so calling buildList(false) before that
     * would fail in the loop.
     */
    private ArrayList<CounterV2> counters;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ListFragment.
     */
    public static ListFragment newInstance(String param1, String param2) {
        // The two parameters are not used, and the arguments bundle stays empty.
        ListFragment fragment = new ListFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }
    public ListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.abc_action_mode_bar, container, false);
        list_container = (LinearLayout) v.findViewById(R.id.homeAsUp);
        listManager = new ListManager(this.getActivity());
        buildList(true);
        this.getActivity().getActionBar().setTitle(R.style.TextAppearance_StatusBar_EventContent);
        return v;
    }

    /**
     * Discards every row and inflates a new one per counter, without the entry animation; with
     * false, it redraws the in-memory list as it is.
     */
    public void buildList(boolean loadFromDB) {
        list_container.removeAllViews();
        if(loadFromDB) {
            counters = listManager.getAllCounters();
        }
        for (CounterV2 c : counters) {
            list_container.addView(new ListItemView().getView(this.getActivity(), this, c, false));
        }
        list_container.invalidate();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        public void onMainCounterChange(int id);
    }

    /**
     * The list entry and the stored record go at once. The row's view is removed through post, so
     * it leaves on a later pass of the UI queue, after removeMe has started its exit animation.
     * The list matches by identity, since CounterV2 does not override equals.
     */
    public void remove(final ListItemView liv, CounterV2 counterToRemove) {

        counters.remove(counterToRemove);
        listManager.removeCounter(counterToRemove.id);
        list_container.post(new Runnable() {
            @Override
            public void run() {
                list_container.removeView(liv.view);
            }
        });
    }

    /**
     * Only adds the row, with animation; the counter is not written to the store here.
     */
    public void addToList(CounterV2 counter) {
        counters.add(counter);
        list_container.addView(new ListItemView().getView(this.getActivity(), this, counter, true));
    }

    public void clearList() {
        int activeCounter =  PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getInt("counter_id",-1);
        ArrayList<CounterV2> newList = new ArrayList<CounterV2>();

        // Stored counters other than the main one are deleted. buildList(true) then reloads from
        // the store, replacing newList with what remains there.
        for (CounterV2 c : counters) {
            if(c.id == activeCounter) {
                newList.add(c);
            }else{
                listManager.removeCounter(c.id);
            }
        }
        counters = newList;
        buildList(true);


    }

    public void resetList() {
        for (CounterV2 c : counters) {
            c.value = 0;
            listManager.setCounterValue(c.id, c.value);
        }
        buildList(true);
    }

    public void changeMainCounter(int id) {
        mListener.onMainCounterChange(id);
        PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit().putInt("counter_id",id).commit();
    }

}
