/*
 * Lists playback files in two-line rows and hands a tapped file to MainActivity.requestBackFile.
 * updateData rebuilds two parallel lists: files holds the beans and rows holds the maps the
 * adapter displays, so one list position indexes both.
 */
package com.galravio.bysk.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galravio.bysk.MainActivity;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.interfas.BasePager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 检索到的回放文件列表，点击播放
 */
public class BackFilePager implements BasePager {
    private final ListView listView;
    private final List<BackFile.ListFile> files = new ArrayList<>();
    private final List<Map<String, String>> rows = new ArrayList<>();
    private final SimpleAdapter adapter;

    public BackFilePager(final MainActivity activity) {
        listView = new ListView(activity);
        // The adapter reads rows in place, so rows is cleared and refilled, never replaced; the
        // key time fills text1 and the key name fills text2.
        adapter = new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2,
                new String[]{"time", "name"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.requestBackFile(files.get(position));
            }
        });
    }

    public void updateData(List<BackFile.ListFile> list) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        // Both lists are cleared and filled in step; changing one without the other would make a
        // click open the wrong file. This changes adapter data, so call it on the main thread.
        files.clear();
        rows.clear();
        for (BackFile.ListFile file : list) {
            Map<String, String> row = new HashMap<>();
            // begintime and endtime are read as epoch milliseconds; the start shows the full date
            // and time, the end only the time, joined by " - ".
            row.put("time", df.format(new Date(file.begintime)) + " - " + tf.format(new Date(file.endtime)));
            row.put("name", file.fileName);
            files.add(file);
            rows.add(row);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public View getView() {
        return listView;
    }
}
