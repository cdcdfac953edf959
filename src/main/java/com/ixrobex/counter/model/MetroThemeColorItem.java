/*
 * Builds a single colour swatch for a grid colour picker. The constructor inflates the item
 * layout, paints its image view with the given colour, shows a checkmark when its index equals the
 * current selection, sizes it to a square of gridItemSize and reports taps to the Listener. The
 * caller must add getRootView to the container itself, because the layout is inflated without
 * attaching.
 */
package com.ixrobex.counter.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.ixrobex.counter.R;

public class MetroThemeColorItem{


    private View root;
    private int index;
    private int color;

    private ImageView ivColor;

    public interface Listener{
        void onItemClicked(MetroThemeColorItem item);
    }


    /**
     * container must be a GridLayout, because the params that inflate generates from it are later
     * cast to GridLayout.LayoutParams. A null listener simply makes taps do nothing.
     */
    public MetroThemeColorItem(int index, int color, LayoutInflater inflater, ViewGroup container, int currentSelection, final Listener listener, int gridItemSize) {
        this.index = index;
        this.color = color;
        root = inflater.inflate(R.layout.item_metro_color, container, false);

        ivColor = (ImageView) root.findViewById(R.id.iv_metro_color);
        ivColor.setBackgroundColor(color);

        setSelected(index == currentSelection);

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null)
                    listener.onItemClicked(MetroThemeColorItem.this);
            }
        });

        // For example, a gridItemSize of 120 makes the swatch 120 by 120 pixels.
        GridLayout.LayoutParams params = (GridLayout.LayoutParams) root.getLayoutParams();
        params.width = gridItemSize;
        params.height = gridItemSize;

        root.setLayoutParams(params);

    }

    public void setSelected(boolean selected){
        if(selected)
            ivColor.setImageResource(R.drawable.ic_checkmark);
        else
            ivColor.setImageResource(R.drawable.transparent);
    }


    public int getIndex(){
        return this.index;
    }


    public View getRootView(){
        return this.root;
    }


    public int getColor() {
        return color;
    }

    /**
     * Updates only the stored value; the swatch keeps the colour painted in the constructor.
     */
    public void setColor(int color) {
        this.color = color;
    }
}
