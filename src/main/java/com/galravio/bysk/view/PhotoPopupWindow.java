/*
 * A focusable full-width popup that offers three map choices; bind wires each button to one of the
 * caller's listeners.
 */
package com.galravio.bysk.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galravio.bysk.R;

/**
 * 选择导航地图：高德、百度、腾讯
 */
public class PhotoPopupWindow extends PopupWindow {

    public PhotoPopupWindow(Context context, View.OnClickListener gaode, View.OnClickListener baidu,
                            View.OnClickListener tencent) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_map_choice, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background together with outside touch lets a tap outside the popup
        // dismiss it.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        bind(R.id.map_gaode, gaode);
        bind(R.id.map_baidu, baidu);
        bind(R.id.map_tencent, tencent);
    }

    private void bind(int id, final View.OnClickListener listener) {
        getContentView().findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before the caller's listener runs; the listener receives the
                // tapped button as v.
                dismiss();
                listener.onClick(v);
            }
        });
    }
}
