/*
 * Lists earphone devices in a CustomRecyclerView and inserts placeholder items for ads when ad
 * consent requires them. The owner supplies the list through setDevices and later reports single
 * changes through updateDevice, which finds the item in the adapter and removes or replaces it. If
 * the view does not exist yet, setDevices only stores the list, and onCreateView builds the list
 * later. The list is saved in onSaveInstanceState and restored when the view is created again, and
 * a click opens device settings through the hosting MainActivity.
 */
package com.velterix.bluetoothearphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velterix.bluetooth.earphonf.R;

import java.util.ArrayList;

import app.ads.AdConsentHelper;
import app.ads.AdConsentState;

public class DeviceListFragment extends Fragment {

    private CustomRecyclerView recyclerView;
    /**
     * The plain device list without ad placeholders; null means no list has been supplied yet,
     * which isEmpty reports.
     */
    private ArrayList<EarphoneDevice> devices;
    /**
     * Captured in onAttach and used for the consent check, the adapter and the click handler; the
     * click handler casts it to MainActivity.
     */
    private Activity activity;

    public static DeviceListFragment newInstance() {
        DeviceListFragment fragment = new DeviceListFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devices, container, false);

        // Restores only when no list is held, so a list set before the view was recreated takes
        // precedence over the saved one.
        if (savedInstanceState != null && devices == null) {
            devices = (ArrayList<EarphoneDevice>)savedInstanceState.getSerializable("ITEMS");
        }

        // Set the adapter

        if (devices != null) setupRecyclerView(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter's ad before dropping the view; with recyclerView null, updateDevice
        // does nothing and setupRecyclerView looks the view up again.
        if (recyclerView != null) {
            DeviceListAdapter adapter = (DeviceListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.releaseAd();
            recyclerView.noOp();
        }

        recyclerView = null;

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the list without ad placeholders, so setupRecyclerView inserts them again on
        // restore.
        outState.putSerializable("ITEMS", devices);
        super.onSaveInstanceState(outState);
    }

    public boolean isEmpty() { return devices == null; }

    public interface Marker {
    }

    public void setDevices(ArrayList<EarphoneDevice> devices) {
        this.devices = devices;
        View view = getView();
        // Without a view the list is only stored; onCreateView builds the list from it later.
        if (view == null) return;
        setupRecyclerView(view);
    }

    public void updateDevice(EarphoneDevice device, boolean isDeleteOperation) {
        View view = getView();
        if (view == null || recyclerView == null) return;

        final DeviceListAdapter adapter = (DeviceListAdapter) recyclerView.getAdapter();
        if (adapter == null) return;
        // The position comes from the adapter's list, which may include ad placeholders, so it can
        // differ from the device's index in devices.
        int targetPos = adapter.indexOf(device);

        if (isDeleteOperation) {
            removeItem(view, targetPos);
        } else {
            updateItem(view, targetPos, device);
        }
    }

    private void setupRecyclerView(View view) {
        if (recyclerView == null) {
            recyclerView = view.findViewById(R.id.recycler_view);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        AdConsentState consentState = new AdConsentHelper(activity).getConsentState();
        if (consentState != AdConsentState.NOT_NEED) {
            ArrayList<EarphoneDevice> itemsWithAds = new ArrayList<>();
            int lim = devices.size();
            for (int i = 0; i < lim; i++) {
                // A placeholder goes before list positions 1, 17, 33 and so on; three devices give
                // [d0, ad, d1, d2].
                if (i % 16 == 1) {
                    itemsWithAds.add(new EarphoneDevice("B_DUMMY_FOR_SHOW_ADS", ""));
                }
                itemsWithAds.add(devices.get(i));
            }
            // With a single device the loop inserts no placeholder, so one is appended, giving
            // [d0, ad]; an empty list stays empty.
            if (itemsWithAds.size() == 1) {
                itemsWithAds.add(new EarphoneDevice("B_DUMMY_FOR_SHOW_ADS", ""));
            }
            recyclerView.setItems(activity, itemsWithAds);
        } else {
            recyclerView.setItems(activity, devices);
        }

        DeviceListAdapter itemAdapter = (DeviceListAdapter) recyclerView.getAdapter();
        if (itemAdapter != null) {
            itemAdapter.setOnItemClickListener(new DeviceListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, EarphoneDevice item) {
                    if (activity != null) {
                        ((MainActivity)activity).openDeviceSettings(item);
                    }
                }

                @Override
                public void onItemAction(int position, EarphoneDevice item) { }
            });
        }

        if (itemAdapter != null) {
            // The count includes ad placeholders, so the empty message shows only when there are
            // no devices at all.
            boolean messageVisible = itemAdapter.getItemCount() == 0;
            setMessageVisible(view, messageVisible);
        }
        recyclerView.invalidate();
    }

    private void updateItem(View view, int targetPos, EarphoneDevice newItem) {
        // If the list was never built, a full build from devices replaces the single update.
        if (recyclerView == null) {
            setupRecyclerView(view);
            return;
        }
        final DeviceListAdapter adapter = (DeviceListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // Visibility is decided here before the item is updated, while removeItem decides
            // after the removal.
            boolean messageVisible = adapter.getItemCount() == 0;
            setMessageVisible(view, messageVisible);
        }
        recyclerView.updateItem(targetPos, newItem);
    }

    private void removeItem(View view, int targetPos) {
        if (recyclerView == null) {
            setupRecyclerView(view);
            return;
        }
        recyclerView.removeItemAt(targetPos);
        final DeviceListAdapter adapter = (DeviceListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            boolean messageVisible = adapter.getItemCount() == 0;
            setMessageVisible(view, messageVisible);
        }
    }

    private void setMessageVisible(View view, boolean visible) {
        TextView txt = view.findViewById(R.id.tv_message);
        txt.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
