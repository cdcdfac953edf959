/*
 * Binds a list of counter groups to rows of a list view, with one row per group showing its name,
 * its counter count from the list manager and a focus bar marking the current group. Row colours
 * follow the background type and accent of a MetroTheme, which is set by the caller or fetched
 * from the activity on first bind. A tap selects the group through the shared Listener. A long
 * press or the overflow icon opens a popup menu whose choices either go straight to the Listener,
 * open a value or limit dialog, or first ask for confirmation. The current group ID decides both
 * the focus bar and whether delete is offered.
 */
package com.ixrobex.counter.model;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class GroupListAdapter extends BaseAdapter{


    /**
     * Starts as an empty list so getCount works before setData is called; setData replaces the
     * reference rather than copying the list.
     */
    private ArrayList<CounterGroup> data = new ArrayList<>();
    private ListManager listManager;
    /**
     * ID of the selected group; rows whose group id matches show the focus bar and hide the delete
     * action.
     */
    private int currentGroupID;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Stays null until setMetroTheme is called or the first getView fetches it from the activity.
     */
    private MetroTheme theme;
    private Typeface font;

    private Listener listener;
    private FragmentManager fm;
    /**
     * Root view of the activity, found by R.id.root, which is handed to the limit dialog.
     */
    private ViewGroup container;

    /**
     * The activity is later cast to Themes when no theme has been set, and to HomeScreen when a
     * dialog opens, so it must be of those types or those paths throw ClassCastException.
     */
    public GroupListAdapter(Activity context, ListManager listManager, FragmentManager fm, Listener listener) {
        this.context = context;
        this.inflater = context.getLayoutInflater();
        this.listManager = listManager;
        this.fm = fm;
        this.listener = listener;
        this.container = (ViewGroup) context.findViewById(R.id.root);
    }

    public void setMetroTheme(MetroTheme theme){
        this.theme = theme;
    }

    public GroupListAdapter setCurrentGroupID(int currentGroupID) {
        this.currentGroupID = currentGroupID;
        return this;
    }

    public GroupListAdapter setFont(Typeface font){
        this.font = font;
        return this;
    }



    public void setData(ArrayList<CounterGroup> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The row position doubles as the ID, so IDs shift whenever the list changes and are not
     * stable per group.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        final ViewHolder holder;

        // A recycled row already carries its ViewHolder as a tag, so only a new row pays for the
        // inflate and the findViewById lookups.
        if(view == null){

            view = inflater.inflate(R.layout.item_list_group, viewGroup, false);
            holder = new ViewHolder();

            holder.name = (TextView) view.findViewById(R.id.tv_list_group_name);
            holder.amount = (TextView) view.findViewById(R.id.tv_list_group_amount);
            holder.btnOpt = (ImageView) view.findViewById(R.id.btn_list_group_overflow);
            holder.vFocus = view.findViewById(R.id.iv_list_group_focus);
            holder.root = view.findViewById(R.id.root_list_group);
            view.setTag(holder);

        }else{

            holder = (ViewHolder) view.getTag();
        }


        final CounterGroup group = data.get(position);
        int amount = listManager.getGroupCounterAmount(group.id);
        holder.name.setText(group.name);

        // Picks the singular only for exactly one, so 1 shows "1 Counter" while 0 or 3 show "0
        // Counters" and "3 Counters".
        if(amount == 1)
            holder.amount.setText(amount + " Counter");
        else
            holder.amount.setText(amount + " Counters");


        // Caches the activity's theme in the field, so later binds skip the lookup.
        if(theme == null)
            theme = ((Themes)context).getMetroTheme();

        // With no theme available, the colours a recycled row already has are left unchanged.
        if(theme != null) {

            holder.vFocus.setBackgroundColor(theme.getAccentColor());

            //Background is dark
            if(theme.getBackgroundType() == MetroTheme.BACKGROUND_DARK) {

                // Light text and a light overflow icon are used on dark backgrounds; a background
                // type matching none of the four constants leaves the row's current colours in
                // place.
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.text_light));
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.subtext_light));
                holder.btnOpt.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_overflow_light));

            }

            //background is not dark
            if(theme.getBackgroundType() == MetroTheme.BACKGROUND_VIBRANT || theme.getBackgroundType() == MetroTheme.BACKGROUND_IMAGE || theme.getBackgroundType() == MetroTheme.BACKGROUND_LIGHT){

                // Vibrant, image and light backgrounds all get dark text and a dark overflow icon.
                holder.name.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
                holder.amount.setTextColor(ContextCompat.getColor(context, R.color.subtext_dark));
                holder.btnOpt.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_overflow_dark));


            }

        }

        // A null font leaves the typeface as is, so a recycled row keeps whatever it had before.
        if(font != null){
            holder.name.setTypeface(font);
            holder.amount.setTypeface(font);
        }



        //set focus to current selected group
        if(currentGroupID == group.id)
            holder.vFocus.setVisibility(View.VISIBLE);
         else
            holder.vFocus.setVisibility(View.INVISIBLE);



        // Listeners are set again on every bind because a recycled row would otherwise still act
        // on the group it showed before.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAction(Listener.Action.GROUP_SELECT, group, 0);
            }
        });

        // Returning true consumes the long press so the tap listener does not also fire; the menu
        // is anchored to the overflow icon rather than the row.
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showGroupContextMenu(holder.btnOpt, group, position);
                return true;
            }
        });


        holder.btnOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGroupContextMenu(view, group, position);
            }
        });

        return view;
    }



    /**
     * groupIndex is the adapter position and is passed on to every Listener call and dialog.
     */
    private void showGroupContextMenu(View v, final CounterGroup group, final int groupIndex){

        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(context, v);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.menu_group_options, popup.getMenu());

        // The group that is currently selected cannot be deleted from this menu.
        popup.getMenu().findItem(R.id.action_group_delete).setVisible(currentGroupID != group.id);

        popup.show();

        // Setting the listener after show still works, since no item can be picked before this
        // method returns.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Rename opens a value dialog, set-limit opens a limit dialog, reset, clear and
                // delete ask for confirmation first, and the remaining items go straight to the
                // Listener.
                switch (item.getItemId()) {

                    case R.id.action_group_rename:
                        showValueDialog(SetValueDialog.TYPE_NAME, group, groupIndex, listener);
                        break;

                    case R.id.action_group_reset:
                        showConfirmationDialog(Listener.Action.GROUP_RESET, group, groupIndex, listener);
                        break;

                    case R.id.action_group_set_limit:
                        showLimitDialog(group, listener);
                        break;

                    case R.id.action_group_remove_limit:
                        listener.onAction(Listener.Action.GROUP_LIMIT_REMOVE, group, groupIndex);
                        break;

                    case R.id.action_group_convert_to_trackers:
                        listener.onAction(Listener.Action.GROUP_CONVERT_TO_TRACKER, group, groupIndex);
                        break;

                    case R.id.action_group_convert_to_counters:
                        listener.onAction(Listener.Action.GROUP_CONVERT_TO_COUNTER, group, groupIndex);
                        break;

                    case R.id.action_group_clear:
                        showConfirmationDialog(Listener.Action.GROUP_CLEAR, group, groupIndex, listener);
                        break;

                    case R.id.action_group_delete:
                        showConfirmationDialog(Listener.Action.GROUP_DELETE, group, groupIndex, listener);
                        break;

                    case R.id.action_group_share:
                        listener.onAction(Listener.Action.GROUP_SHARE, group, groupIndex);
                        break;


                    // Returning false for an unknown item leaves it unhandled.
                    default:
                        return false;
                }

                return true;
            }
        });


    }



    /**
     * Uses the HomeScreen support fragment manager with an empty tag.
     */
    private void showLimitDialog(CounterGroup group, Listener listener){
        SetLimitDialog dialog = new SetLimitDialog();
        dialog.setContainer(container).setGroup(group).addListener(listener).show(((HomeScreen)context).getSupportFragmentManager(), "");
    }

    /**
     * Uses the HomeScreen support fragment manager; type selects which value the dialog edits,
     * here the name.
     */
    private void showValueDialog(int type, CounterGroup group, int groupIndex, Listener listener){
        SetValueDialog dialog = new SetValueDialog();
        dialog.setGroup(group, groupIndex).setListener(listener).setType(type).show(((HomeScreen)context).getSupportFragmentManager(), "");
    }


    /**
     * The Listener is called only when the positive button is pressed; cancel just dismisses the
     * dialog.
     */
    private void showConfirmationDialog(final Listener.Action action, final CounterGroup group, final int groupIndex, final Listener listener){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.dialog_title_confirm));

        // Stays empty for any action other than clear, reset or delete, so the dialog would show
        // only its title.
        String msg = "";
        switch (action){
            case GROUP_CLEAR:
                msg = context.getResources().getString(R.string.dialog_msg_clear);
                break;

            case GROUP_RESET:
                msg = context.getResources().getString(R.string.dialog_msg_reset);
                break;

            case GROUP_DELETE:
                msg = context.getResources().getString(R.string.dialog_msg_delete);
                break;
        }

        // Fills the group name into the "#GROUP_NAME#" placeholder of the message string.
        msg = msg.replace("#GROUP_NAME#", group.name);
        builder.setMessage(msg);

        builder.setPositiveButton(context.getResources().getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onAction(action, group, groupIndex);
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Caches the row's child views so a rebind does not search the view tree again.
     */
    class ViewHolder {

        TextView name;
        TextView amount;
        ImageView btnOpt;
        View vFocus;
        View root;
    }

}
