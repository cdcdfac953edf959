/*
 * Binds a list of counters to ListView rows and draws each row for the current theme, font and
 * mode, then turns taps into changes. The buttons change a counter's value or tracker counts in
 * place, save them through the list manager and report to the listener. The overflow button and a
 * long press open a popup menu whose choices either go to the listener or open the value and limit
 * dialogs. setData must run before the list asks for rows, since the count and every row read the
 * data list and the per-row animation flags it sets.
 */
package com.ixrobex.counter.model;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixrobex.counter.R;
import com.ixrobex.counter.activities.HomeScreen;
import com.ixrobex.counter.activities.Themes;
import com.ixrobex.counter.controller.ListManager;
import com.ixrobex.counter.controller.Listener;
import com.ixrobex.counter.dialogs.SetLimitDialog;
import com.ixrobex.counter.dialogs.SetValueDialog;

import java.util.ArrayList;

public class CounterListAdapter extends BaseAdapter {

	private ArrayList<CounterV2> data;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * One flag per row position; true means the row has already played its slide-in animation, so
	 * it plays at most once per setData call.
	 */
	private boolean[] animationStatus;
	private Typeface font;
	private MetroTheme theme;
	private Listener listener;
	private FragmentManager fm;
	/**
	 * The host activity's view with id root, handed to both dialogs; it stays null if the lookup
	 * throws.
	 */
	private ViewGroup container;
	private ListManager listManager;


	public CounterListAdapter(Activity context, ListManager manager, FragmentManager fm, Listener listener) {
		this.context = context;
		inflater = context.getLayoutInflater();
		listManager = manager;
		this.fm = fm;
		this.listener = listener;

		try {
			container = (ViewGroup) context.findViewById(R.id.root);
		} catch (Exception e) {}
	}

	public void setMetroTheme(MetroTheme theme) {
		this.theme = theme;
	}
	
	public CounterListAdapter setFont(Typeface font) {
		this.font = font;
		return this;
	}
	
	/**
	 * Replaces the rows and rebuilds the animation flags at the new size. Passing true leaves
	 * every flag false, so each row slides in on its first draw, while false marks them all as
	 * done. It then focuses the counter whose id equals current, which also refreshes the list.
	 */
	public void setData(ArrayList<CounterV2> data, boolean resetAnimationStatus, int current) {
		this.data = data;
		this.animationStatus = new boolean[data.size()];
		if (!resetAnimationStatus) {
			for (int i=0; i<data.size(); i++)
				animationStatus[i] = true;
		}
		setFocus(current);
	}
	
	/**
	 * Copies only the value from the given counter onto the first shown counter with the same id,
	 * then refreshes; other fields are ignored and an unknown id changes nothing.
	 */
	public void updateCounter(CounterV2 counter) {
		if (data != null) {
			for (CounterV2 c : data) {
				if (c.id == counter.id) {
					c.value = counter.value;
					notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	/**
	 * Focus goes by counter id, not position: only counters whose id equals current are marked and
	 * all others are cleared, so an id not in the list leaves no row focused.
	 */
	public void setFocus(int current) {
		if (data != null) {
			for (CounterV2 c : data) {
				c.hasFocus = c.id == current;
			}
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	/**
	 * Cached child views of one row, stored in the row's tag so that recycled rows skip the
	 * findViewById lookups.
	 */
	class ViewHolder {
		ViewGroup root;
		TextView tvName, tvValue, tvInc;
		View btnDec, btnInc;
		ImageView btnOpt, ivLeft, ivRight;
		View vFocus;
		boolean hasAnimated;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A null convertView means there is no row to recycle, so a new one is inflated and its
		// holder built. Otherwise the stored holder is reused, and every field below must be set
		// again because it still shows an old counter.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_counter, parent, false);
			holder = new ViewHolder();
			holder.root = (ViewGroup) convertView.findViewById(R.id.root_list_counter);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_counter_name);
			holder.tvValue = (TextView) convertView.findViewById(R.id.tv_counter_value);
			holder.tvInc = (TextView) convertView.findViewById(R.id.tv_counter_inc);
			holder.btnDec = convertView.findViewById(R.id.btn_list_dec);
			holder.btnInc = convertView.findViewById(R.id.btn_list_inc);
			holder.btnOpt = (ImageView) convertView.findViewById(R.id.btn_list_opt);
			holder.ivLeft = (ImageView) convertView.findViewById(R.id.iv_arrow_left);
			holder.ivRight = (ImageView) convertView.findViewById(R.id.iv_arrow_right);
			holder.vFocus = convertView.findViewById(R.id.iv_focus);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final CounterV2 counter = data.get(position);
		// A final copy, so the click listeners below can update this row's views.
		final ViewHolder boundHolder = holder;
		
		// With no theme set, the context must implement Themes; the fetched theme is kept for
		// later rows.
		if (theme == null)
			theme = ((Themes) context).getMetroTheme();
		
		holder.tvName.setText(counter.name);
		holder.tvInc.setText("+" + counter.increment);
		
		// Default mode shows the raw value and tracker mode shows the percentage from
		// getTrackerText, for example "75%".
		if (counter.mode == CounterV2.MODE_DEFAULT)
			holder.tvValue.setText(counter.value + "");
		
		if (counter.mode == CounterV2.MODE_TRACKER) {
			holder.tvValue.setText(counter.getTrackerText() + "%");
		}

		// The dark background gets light text and icons, while the others get dark ones. Any other
		// type keeps the colours left on a recycled row.
		if (theme != null) {
			holder.vFocus.setBackgroundColor(theme.getAccentColor());

			if (theme.getBackgroundType() == MetroTheme.BACKGROUND_DARK) {
				holder.tvValue.setTextColor(ContextCompat.getColor(context, R.color.text_light));
				holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.subtext_light));
				holder.tvInc.setTextColor(ContextCompat.getColor(context, R.color.subtext_light));
				holder.btnOpt.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_overflow_light));
				if (counter.mode == CounterV2.MODE_DEFAULT) {
					holder.ivLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_left_light));
					holder.ivRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_right_light));
				}
				if (counter.mode == CounterV2.MODE_TRACKER) {
					holder.ivLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_xmark_list_light));
					holder.ivRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_checkmark_list_light));
				}
			}
			if (theme.getBackgroundType() == MetroTheme.BACKGROUND_VIBRANT || theme.getBackgroundType() == MetroTheme.BACKGROUND_IMAGE || theme.getBackgroundType() == MetroTheme.BACKGROUND_LIGHT) {
				holder.tvValue.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
				holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.subtext_dark));
				holder.tvInc.setTextColor(ContextCompat.getColor(context, R.color.subtext_dark));
				holder.btnOpt.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_overflow_dark));
				if (counter.mode == CounterV2.MODE_DEFAULT) {
					holder.ivLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_left_dark));
					holder.ivRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_right_dark));
				}
				if (counter.mode == CounterV2.MODE_TRACKER) {
					holder.ivLeft.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_xmark_list_dark));
					holder.ivRight.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_checkmark_list_dark));
				}
			}

		}
		
		if (font != null) {
			holder.tvName.setTypeface(font);
			holder.tvValue.setTypeface(font);
			holder.tvInc.setTypeface(font);
		}
		
		// INVISIBLE rather than GONE keeps the row's layout the same whether or not it has focus.
		if (counter.hasFocus)
			holder.vFocus.setVisibility(View.VISIBLE);
		else
			holder.vFocus.setVisibility(View.INVISIBLE);

		
		// The preference defaults to true, so the increment label stays hidden unless the setting
		// was turned off; tracker rows hide it whatever the setting.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_counter_inc", true) || counter.mode == CounterV2.MODE_TRACKER)
			holder.tvInc.setVisibility(View.GONE);
		else
			holder.tvInc.setVisibility(View.VISIBLE);

		
		// Rows 0 to 5 start 100 ms apart, so row 3 waits 300 ms, and later rows start at once. The
		// flag is then set so scrolling back does not replay the animation.
		if (animationStatus != null && position < animationStatus.length && !animationStatus[position]) {
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.item_slide_in_bottom);
			if (position < 6)
				anim.setStartOffset(position * 100);
			holder.root.startAnimation(anim);
			animationStatus[position] = true;
		}


		// Listeners are replaced on every bind so that a recycled row acts on its current counter,
		// and each one first asks the HomeScreen context whether input is allowed. Decrement
		// lowers a default counter by its increment, but in tracker mode it adds one to
		// trackerValue0.
		holder.btnDec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((HomeScreen) context).allowInput()) {
					if (counter.mode == CounterV2.MODE_DEFAULT)
						boundHolder.tvValue.setText(count(counter, -1) + "");
					if (counter.mode == CounterV2.MODE_TRACKER)
						boundHolder.tvValue.setText(track(counter, -1));

					// A button tap also moves soft focus to this counter through the listener.
					listener.onAction(Listener.Action.COUNTER_SET_SOFT_FOCUS, counter, position);
				}
			}
		});

		holder.btnInc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((HomeScreen) context).allowInput()) {
					if (counter.mode == CounterV2.MODE_DEFAULT)
						boundHolder.tvValue.setText(count(counter, 1) + "");
					if (counter.mode == CounterV2.MODE_TRACKER)
						boundHolder.tvValue.setText(track(counter, 1));

					listener.onAction(Listener.Action.COUNTER_SET_SOFT_FOCUS, counter, position);
				}
			}
		});

		holder.btnOpt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((HomeScreen) context).allowInput())
					showCounterContextMenu(v, counter, position);
			}
		});

		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((HomeScreen) context).allowInput())
					listener.onAction(Listener.Action.COUNTER_SET_SOFT_FOCUS, counter, position);
			}
		});

		// Returning true consumes the long press even when input is blocked; the menu is anchored
		// on the overflow button rather than on the row.
		holder.root.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (((HomeScreen) context).allowInput())
					showCounterContextMenu(boundHolder.btnOpt, counter, position);
				return true;
			}
		});

		
		return convertView;
	}
	
	/**
	 * Adds increment times direction, wraps the result at COUNTER_LIMIT, saves it and asks for
	 * feedback. For example, 999999 plus 1 gives 1000000, which the remainder turns into 0. Java's
	 * remainder keeps the sign, so stepping down from 0 gives -1 rather than wrapping.
	 */
	private int count(CounterV2 counter, int tickDirection) {
		counter.value += (counter.increment * tickDirection);
		counter.value = counter.value % CounterV2.COUNTER_LIMIT;
		listManager.setCounterValue(counter.id, counter.value);
		listener.onAction(Listener.Action.REQUEST_FEEDBACK, null, 0);
		return counter.value;
	}

	/**
	 * A value of 1 adds one to trackerValue1 and -1 adds one to trackerValue0. Any other value, or
	 * a count already below zero, saves nothing and only returns the current percentage text. A
	 * count that wraps past the int maximum is set to 0.
	 */
	public String track(CounterV2 counter, int value) {
		if (value == 1 && counter.trackerValue1 >= 0) {
			counter.trackerValue1 ++;
			if (counter.trackerValue1 < 0)
				counter.trackerValue1 = 0;
			listManager.setTrackerValue1(counter.id, counter.trackerValue1);
			listener.onAction(Listener.Action.REQUEST_FEEDBACK, null, 0);
		}
		if (value == -1 && counter.trackerValue0 >= 0) {
			counter.trackerValue0 ++;
			if (counter.trackerValue0 < 0)
				counter.trackerValue0 = 0;
			listManager.setTrackerValue0(counter.id, counter.trackerValue0);
			listener.onAction(Listener.Action.REQUEST_FEEDBACK, null, 0);
		}
		return counter.getTrackerText() + "%";
	}
	
	/**
	 * The menu entries follow the counter's state. Only one of set limit and remove limit shows,
	 * depending on whether a limit exists, and the focused counter offers neither set focus nor
	 * delete.
	 */
	private void showCounterContextMenu(View anchor, final CounterV2 counter, final int counterIndex) {
		PopupMenu popup = new PopupMenu(context, anchor);
		popup.getMenuInflater().inflate(R.menu.menu_counter_options, popup.getMenu());
		popup.getMenu().findItem(R.id.action_counter_set_limit).setVisible(counter.limit == null);
		popup.getMenu().findItem(R.id.action_counter_remove_limit).setVisible(counter.limit != null);
		popup.getMenu().findItem(R.id.action_counter_set_focus).setVisible(!counter.hasFocus);
		popup.getMenu().findItem(R.id.action_counter_delete).setVisible(!counter.hasFocus);
		popup.show();
		
		// Each recognised item is handled and reported as consumed; any other id returns false.
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean consumed = false;
				switch (item.getItemId()) {
				case R.id.action_counter_reset:
					listener.onAction(Listener.Action.COUNTER_RESET, counter, counterIndex);
					consumed = true;
					break;
				case R.id.action_counter_set_value:
					showValueDialog(SetValueDialog.TYPE_VALUE, counter, counterIndex, listener);
					consumed = true;
					break;
				case R.id.action_counter_set_inc:
					showValueDialog(SetValueDialog.TYPE_INC, counter, counterIndex, listener);
					consumed = true;
					break;
				case R.id.action_counter_set_limit:
					showLimitDialog(counter, listener);
					consumed = true;
					break;
				case R.id.action_counter_remove_limit:
					listener.onAction(Listener.Action.COUNTER_LIMIT_REMOVE, counter, counterIndex);
					// Clears the limit here as well, so the menu and row update without reloading
					// the data.
					counter.limit = null;
					notifyDataSetChanged();
					consumed = true;
					break;
				case R.id.action_counter_convert_to_tracker:
					listener.onAction(Listener.Action.COUNTER_CONVERT_TO_TRACKER, counter, counterIndex);
					consumed = true;
					break;
				case R.id.action_counter_convert_to_counter:
					listener.onAction(Listener.Action.COUNTER_CONVERT_TO_COUNTER, counter, counterIndex);
					consumed = true;
					break;
				case R.id.action_counter_rename:
					showValueDialog(SetValueDialog.TYPE_NAME, counter, counterIndex, listener);
					consumed = true;
					break;
				case R.id.action_counter_set_focus:
					// Hard focus is sent with position 0 rather than the row index.
					listener.onAction(Listener.Action.COUNTER_SET_HARD_FOCUS, counter, 0);
					consumed = true;
					break;
				case R.id.action_counter_delete:
					listener.onAction(Listener.Action.COUNTER_DELETE, counter, counterIndex);
					consumed = true;
					break;
				case R.id.action_counter_share:
					listener.onAction(Listener.Action.COUNTER_SHARE, counter, counterIndex);
					consumed = true;
					break;
				}
				return consumed;
			}
		});
	}

	/**
	 * The second listener gives the counter the limit that was set once COUNTER_LIMIT_SET fires,
	 * or none for a limit of 0. That switches the menu without reloading data.
	 */
	private void showLimitDialog(final CounterV2 counter, Listener listener) {
		// Both listeners receive the dialog's actions. The dialog is shown with the activity's
		// support fragment manager, so the context must be a HomeScreen.
		new SetLimitDialog()
			.setContainer(container)
			.setCounter(counter)
			.addListener(listener)
			.addListener(new Listener() {
				@Override
				public void onAction(Action action, Object data, int position) {
					if (action == Listener.Action.COUNTER_LIMIT_SET) {
						counter.limit = ((CounterLimit) data).value != 0 ? (CounterLimit) data : null;
						CounterListAdapter.this.notifyDataSetChanged();
					}
				}
			})
			.show(((HomeScreen) context).getSupportFragmentManager(), "");
	}

	/**
	 * type picks which field the dialog edits (value, increment or name), and the dialog gets the
	 * counter, its row index and the listener.
	 */
	private void showValueDialog(int type, CounterV2 counter, int counterIndex, Listener listener) {
		new SetValueDialog()
			.setContainer(container)
			.setCounter(counter, counterIndex)
			.setListener(listener)
			.setType(type)
			.show(((HomeScreen) context).getSupportFragmentManager(), "");
	}
}
