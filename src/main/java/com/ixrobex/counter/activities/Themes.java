/*
 * Contract for screens that hold, load and apply a MetroTheme.
 */
package com.ixrobex.counter.activities;

import com.ixrobex.counter.model.MetroTheme;

public interface Themes {

    void setTheme(MetroTheme theme);
    MetroTheme getMetroTheme();
    void loadTheme();


}
