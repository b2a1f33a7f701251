/*
 * Drag-to-reorder list of display items. The adapter holds the entries, and each drop moves one
 * entry. The whole order is then written to preferences as name:position strings, and a refresh
 * action is broadcast so the display picks up the new order.
 */
package com.dalrolia.smallapp.sysmonitor.setting.fragment;

import android.app.ListFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.smallapp.sysmonitor.setting.SettingsHelper;
import com.dalrolia.smallapp.sysmonitor.adapter.OrderListAdapter;
import com.dalrolia.util.BaseAsyncTask;
import com.dalrolia.util.DebugLog;
import com.mobeta.android.dslv.DragSortListView;

import java.util.HashSet;

public class OrderListFragment extends ListFragment implements DragSortListView.DropListener {

    BaseAsyncTask helper = null;

    /**
     * Every list access goes through the DragSortListView cast, so order_fragment must supply a
     * DragSortListView as the list, or the cast fails.
     */
    @Override
    public ListView getListView() {
        return getDragListView();
    }

    public DragSortListView getDragListView() {
        return (DragSortListView) super.getListView();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The drop listener is attached after the adapter is set; drop() casts the adapter back to
        // OrderListAdapter.
        setListAdapter(new OrderListAdapter(getActivity()));

        final DragSortListView listView = getDragListView();
        listView.setDropListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Clears whatever the container already holds before this page's view is added to it.
        container.removeAllViews();
        return inflater.inflate(R.layout.order_fragment, container, false);
    }

    @Override
    public void drop(int from, int to) {
        // A drop onto the starting position changes nothing, so nothing is saved or broadcast.
        if (from != to) {
            OrderListAdapter adapter = (OrderListAdapter) getListAdapter();
            DragSortListView listView = getDragListView();

            String item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
            // Moves the list's checked state along with the entry, so checks stay with their
            // items.
            listView.moveCheckState(from, to);

            SharedPreferences pref = SettingsHelper.getPreferences(getActivity().getApplicationContext());

            int count = adapter.getCount();
            HashSet<String> items = new HashSet<>();

            // Store each entry's name together with its new position
            for (int i=0 ; i<count ; ++i) {
                DebugLog.log("Order on " + i + " = " + adapter.getItem(i));

                String[] temp = adapter.getItem(i).split(":");
                items.add(temp[0] + ":" + i);
            }

            // apply() writes in the background, so the broadcast can go out before the write
            // reaches disk.
            pref.edit().putStringSet("display_order_item", items).apply();
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .sendBroadcast(new Intent("com.sampledev.smallapp.REFRESH_IMPL"));
        }
    }
}
