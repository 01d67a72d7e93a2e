/*
 * One ViewPager page, supplying the view that RealTimeVideoAdapter adds to its container.
 */
package com.galravio.bysk.interfas;

import android.view.View;

/**
 * ViewPager 中的一页
 */
public interface BasePager {
    View getView();
}
