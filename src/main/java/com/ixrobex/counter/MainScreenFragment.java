/*
 * Shows one counter's value in a large ticker and changes it on taps. On view creation it reads
 * the saved counter id and tick direction from default preferences, loads that row through
 * ListManager or creates a new one, and shows it. A tap on the ticker area adds or subtracts the
 * counter's increment by direction, wraps with COUNTER_LIMIT, and asks the hosting Main to vibrate
 * and play a sound. Changes stay in memory until onStop writes the counter and the preferences;
 * Main reads and replaces the current counter through the public methods.
 */
package com.ixrobex.counter;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A simple {@link android.app.Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link com.ixrobex.counter.MainScreenFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class MainScreenFragment extends Fragment implements View.OnClickListener {

    private TextView             tickerCount;
    private RelativeLayout       tickerLayout;
    private ActionButton action_button_increase;
    private ActionButton action_button_reduce;
    private ImageButton   button_reset;
    /**
     * 1 adds the increment on a tap and -1 subtracts it; saved under "tickDirection".
     */
    private int tickDirection = 1;
    private OnFragmentInteractionListener mListener;

    private CircleView circleView;

    /**
     * These sizes go to TextView.setTextSize, which takes scaled pixels.
     */
    private final int textSizeMedium = 150;
    private final int textSizeLarge = 200;
    private final int textSizeSmall = 110;
    /**
     * Id of the last saved counter, -1 when none was stored.
     */
    private int counterID;
    /**
     * Edits go only to this object and reach the database through updateCounter in onStop.
     */
    private CounterV2 counter;
    private ListManager listManager;

    public MainScreenFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment with an empty arguments bundle.
     * The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MainScreenFragment.
     */
    public static MainScreenFragment newInstance(
            String param1, String param2) {
        MainScreenFragment fragment = new MainScreenFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.abc_action_mode_close_item_material, container, false);

        // Read each time the view is created, so they reflect what the last onStop wrote.
        tickDirection = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("tickDirection", 1);
        counterID = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("counter_id", -1);

        button_reset = (ImageButton) v.findViewById(R.id.showHome);
        action_button_increase = (ActionButton) v.findViewById(R.id.showTitle);
        action_button_reduce = (ActionButton) v.findViewById(R.id.showCustom);

        tickerLayout = (RelativeLayout) v.findViewById(R.id.useLogo);
        tickerCount = (TextView) v.findViewById(R.id.multiply);

        circleView = (CircleView) v.findViewById(R.id.wrap_content);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The screen width is used for both sides, making circleView a square as wide as the
        // display.
        int width = size.x;

        circleView.setLayoutParams(new RelativeLayout.LayoutParams(width, width));

        action_button_reduce.setFloatWeight(ActionButton.FLOAT_RIGHT);
        action_button_increase.setFloatWeight(ActionButton.FLOAT_LEFT);

        action_button_reduce.setImage(BitmapFactory.decodeResource(getResources(), R.drawable.abc_btn_borderless_material));
        action_button_increase.setImage(BitmapFactory.decodeResource(getResources(), R.drawable.abc_btn_radio_material));

        button_reset.setOnClickListener(this);
        action_button_increase.setOnClickListener(this);
        action_button_reduce.setOnClickListener(this);
        tickerLayout.setOnClickListener(this);

        tickerCount.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Thin.ttf"));

        // Marks the button that matches the saved direction; onClick then toggles both buttons
        // together.
        if (tickDirection == 1) action_button_increase.selected = true;
        if (tickDirection == -1) action_button_reduce.selected = true;

        listManager = new ListManager(getActivity());

        // -1 means no counter was saved, so a fresh "Counter" row is created. getCounter returns
        // null when the saved row is gone, and a fresh row is then created too.
        if (counterID == -1) counter = listManager.createNewCounter("Counter");
        else counter = listManager.getCounter(counterID);
        if (counter == null) counter = listManager.createNewCounter("Counter");

        Log.i("TAG", "MAIN SCREEN COUNTER: " + counter);

        setUI(counter);

        // Check if migration is needed
        listManager.migrate_1_2();

        v.postInvalidate();

        return v;
    }

    /**
     * A null counter leaves the screen unchanged. The name goes through Html.fromHtml, so markup
     * in a name is rendered in the title.
     */
    private void setUI(CounterV2 counter) {

        if (counter != null) {

            tickerCount.setText("" + counter.value);

            setTextSize();

            getActivity().getActionBar().setTitle(Html.fromHtml(counter.name));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stores the counter, then its id with commit, which writes synchronously, so the next
        // onCreateView reloads the same row.
        listManager.updateCounter(counter);

        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("counter_id", counter.id).commit();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("tickDirection", tickDirection).commit();
    }

    private void setTextSize() {
        // Sizes by magnitude: 1000 or more either way gets 110, 100 to 999 gets 150, below that
        // 200; e.g. -250 gets 150.
        if (counter.value > 999 || counter.value < -999) tickerCount.setTextSize(textSizeSmall);
        else if (counter.value > 99 || counter.value < -99) tickerCount.setTextSize(textSizeMedium);
        else tickerCount.setTextSize(textSizeLarge);
    }

    //------------ Public methods ------------//

    public void setCurrentCounter(
            CounterV2 counter) {

        // Only the object set here is the one written in onStop.
        this.counter = counter;

        setUI(counter);
    }

    public CounterV2 getCurrentCounter() {

        return this.counter;
    }

    public int getCurrentCounterID() {

        return this.counter.id;
    }

    public int getCurrentValue() {
        return counter.value;
    }

    public int getCurrentIterateValue() {

        return counter.increment;
    }

    public void setIterateValue(
            int value) {

        // The screen is not refreshed; the new increment applies from the next tap.
        counter.increment = value;
    }

    public void setCurrentValue(
            int value) {

        counter.value = value;

        setUI(counter);
    }

    @Override
    public void onClick(
            View view) {

        switch (view.getId()) {
            case R.id.showCustom:
                tickDirection = -1;
                action_button_reduce.toggleSelected();
                action_button_increase.toggleSelected();
                break;
            case R.id.showHome:
                // Only a nonzero value is reset, so tapping reset at 0 plays no animation.
                if (counter.value != 0) {
                    counter.value = 0;
                    tickerCount.setText(0 + "");
                    setTextSize();

                    circleView.playCirlceAnimation();
                }

                break;
            case R.id.showTitle:
                tickDirection = 1;
                action_button_reduce.toggleSelected();
                action_button_increase.toggleSelected();
                break;
            case R.id.useLogo:
                // E.g. value 5, increment 3 and direction -1 give 2.
                if (tickDirection == -1) counter.value -= counter.increment;
                else counter.value += counter.increment;
                // Java's % keeps the dividend's sign, so the value stays strictly between
                // -COUNTER_LIMIT and COUNTER_LIMIT; reaching COUNTER_LIMIT exactly gives 0.
                counter.value = counter.value % CounterV2.COUNTER_LIMIT;

                setTextSize();

                ((Main) getActivity()).vibrate();
                //Sound
                ((Main) getActivity()).playSound();

                tickerCount.setText("" + counter.value);

                break;
            default:
                break;
        }
    }

    public void onButtonPressed(
            Uri uri) {

        // mListener is null before attach and after detach, so the call is skipped then.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(
            Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the interface; otherwise attach fails with a
            // message naming the activity.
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {

        public void onFragmentInteraction(
                Uri uri);
    }

}
