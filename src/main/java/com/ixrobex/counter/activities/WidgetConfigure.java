/*
 * Links a home-screen widget to an existing or a new counter and a chosen color. onCreate marks
 * the result as cancelled, reads the widget id and lists counter groups and their counters in an
 * expandable list. Tapping a counter, or creating one, stores selectedCounterID and swaps the list
 * for a color grid, where a tap updates the preview. Confirm saves the link through ListManager,
 * then update pushes a layout, reports success to the host, broadcasts an update to every widget
 * of WidgetProvider and finishes.
 */
package com.ixrobex.counter.activities;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ixrobex.counter.R;
import com.ixrobex.counter.controller.ListManager;
import com.ixrobex.counter.model.CounterGroup;
import com.ixrobex.counter.model.CounterV2;
import com.ixrobex.counter.model.MetroTheme;
import com.ixrobex.counter.model.MetroThemeColorItem;
import com.ixrobex.counter.util.Device;
import com.ixrobex.counter.views.Sprite;
import com.ixrobex.counter.widget.WidgetProvider;

import java.util.ArrayList;

public class WidgetConfigure extends AppCompatActivity implements MetroThemeColorItem.Listener {

    private int widgetID;
    /**
     * The counter the widget will show, set by a child tap or by creating a new counter.
     */
    private int selectedCounterID;
    /**
     * A color value, not an index, passed to ListManager.createWidget on confirm.
     */
    private int selectedColor;
    private Sprite sprExpand;
    private ListManager listManager;
    private ArrayList<MetroThemeColorItem> colorItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_configure);

        // Set first so that leaving without confirming reports a cancelled configuration, which
        // tells the host not to add the widget.
        setResult(RESULT_CANCELED);
        selectedColor = MetroTheme.getColor(0);
        findViewById(R.id.cont_widget_color).setVisibility(View.GONE);
        listManager = new ListManager(this);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
            widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        ((ExpandableListView) findViewById(R.id.xlv_counters)).setAdapter(new ExpandableListAdapter());
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the counter and color for this widget id; update then finishes the
                // activity.
                listManager.createWidget(selectedCounterID, widgetID, selectedColor);
                update();
            }
        });
        findViewById(R.id.btn_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter whose id is saved under "counter_id" (default 0) supplies the group
                // the new counter is created in.
                CounterV2 tmp = listManager.getCounter(PreferenceManager.getDefaultSharedPreferences(WidgetConfigure.this).getInt("counter_id", 0));
                selectedCounterID = listManager.createNewCounter("New Counter", tmp.groupID, true).id;
                showColorPicker();
            }
        });
    }

    private void showColorPicker() {
        // Swaps the counter list for the color grid.
        findViewById(R.id.cont_widget_color).setVisibility(View.VISIBLE);
        findViewById(R.id.cont_widget_link).setVisibility(View.GONE);

        GridLayout contColors = (GridLayout) findViewById(R.id.cont_colors);
        // Same tile sizing as the theme chooser: the available width over the column count, capped
        // at the maximum.
        float gridItemSize = (Device.getScreenDimensions(this).x - getResources().getDimension(R.dimen.grid_margin) * 2) / contColors.getColumnCount();
        float gridItemMaxSize = getResources().getDimension(R.dimen.grid_item_max_size);
        if (gridItemSize > gridItemMaxSize)
            gridItemSize = gridItemMaxSize;
        for (int i = 0; i < MetroTheme.WIDGET_COLORS.length; i++) {
            // Selection index 0 is passed, so the first tile starts marked; tiles use the widget
            // palette, indexed by position.
            colorItems.add(new MetroThemeColorItem(i, MetroTheme.getWidgetColor(i), getLayoutInflater(), (ViewGroup) findViewById(R.id.cont_colors), 0, this, (int) gridItemSize));
            contColors.addView(colorItems.get(i).getRootView());
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale_in);
            anim.setStartOffset(i * 50);
            colorItems.get(i).getRootView().startAnimation(anim);
        }
    }

    @Override
    public void onItemClicked(MetroThemeColorItem item) {
        // Keeps the color itself and tints the preview with it, while selection marking compares
        // indices.
        selectedColor = item.getColor();
        for (MetroThemeColorItem mtci : colorItems)
            mtci.setSelected(mtci.getIndex() == item.getIndex());
        findViewById(R.id.root_w_preview).setBackgroundColor(selectedColor);
    }

    private void update() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The widget is first given the default layout; the broadcast below lets WidgetProvider
        // handle the update for every widget of this provider.
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_default);
        appWidgetManager.updateAppWidget(widgetID, views);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        // RESULT_OK with the widget id confirms the configuration to the host, replacing the
        // cancel set in onCreate.
        setResult(RESULT_OK, resultValue);

        ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        sendBroadcast(intent);

        finish();
    }

    /**
     * Groups come from a snapshot taken at construction, while child counts and children are
     * queried from listManager on every call. Group ids are positions, child ids are counter ids,
     * and hasStableIds is false.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        ArrayList<CounterGroup> groups;

        ExpandableListAdapter() {
            groups = listManager.getGroups();
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return listManager.getGroupCounterAmount(groups.get(groupPosition).id);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return listManager.getGroupCounters(groups.get(groupPosition).id).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return ((CounterV2) getChild(groupPosition, childPosition)).id;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag, which avoids repeated
            // findViewById calls.
            View currentView = convertView;
            if (convertView == null) {
                currentView = getLayoutInflater().inflate(R.layout.item_expandable, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) currentView.findViewById(R.id.tv_list_item);
                holder.padding = currentView.findViewById(R.id.iv_padding);
                currentView.setTag(holder);
            } else
                holder = (ViewHolder) currentView.getTag();

            holder.name.setText(groups.get(groupPosition).name);
            // Groups and children share one row layout; the padding view is hidden for groups and
            // shown only on child rows.
            holder.padding.setVisibility(View.GONE);
            return currentView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View currentView = convertView;
            if (convertView == null) {
                currentView = getLayoutInflater().inflate(R.layout.item_expandable, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) currentView.findViewById(R.id.tv_list_item);
                holder.padding = currentView.findViewById(R.id.iv_padding);
                currentView.setTag(holder);
            } else
                holder = (ViewHolder) currentView.getTag();

            holder.name.setText(((CounterV2) getChild(groupPosition, childPosition)).name);
            holder.padding.setVisibility(View.VISIBLE);
            // The listener is reattached on every bind because rows are recycled. It captures this
            // row's positions and looks the counter up again on click.
            currentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedCounterID = ((CounterV2) getChild(groupPosition, childPosition)).id;
                    showColorPicker();
                }
            });
            return currentView;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {

            return true;
        }

    }

    /**
     * Caches a row's views and is stored as that row's tag.
     */
    class ViewHolder {
        TextView name;
        View padding;
    }
}
