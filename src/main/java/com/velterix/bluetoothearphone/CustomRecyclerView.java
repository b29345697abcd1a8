package com.velterix.bluetoothearphone;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

/**
 * Fast-scroll list of devices shown through a DeviceListAdapter.
 */
public class CustomRecyclerView extends FastScrollRecyclerView {

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the items as a vertical list with a new adapter.
     */
    public void setItems(Activity activity, List<EarphoneDevice> items) {
        setLayoutManager(new LinearLayoutManager(activity));
        setAdapter(new DeviceListAdapter(activity, items));
    }

    /**
     * Replaces the item at the position.
     */
    public void updateItem(int position, EarphoneDevice item) {
        DeviceListAdapter adapter = (DeviceListAdapter) getAdapter();
        if (adapter != null) adapter.updateItem(position, item);
    }

    /**
     * Removes the item at the position through the adapter, which also deletes it from the
     * database.
     */
    public void removeItemAt(int position) {
        DeviceListAdapter adapter = (DeviceListAdapter) getAdapter();
        if (adapter != null) adapter.removeItem(position);
    }

    public void noOp() {
    }
}
