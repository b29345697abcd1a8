/*
 * Binds a name-sorted list of earphone devices to RecyclerView cards, each shown either as a
 * device card or as a native ad card. Items live in a SortedList whose callback orders them by
 * name and relays inserts, removals, changes and moves to this adapter's notify methods. A device
 * whose name equals the dummy marker takes the ad view type; binding it replaces the single shared
 * NativeAdLoader unless the consent state is WARNING. Device cards show up to three battery slots
 * (left, right, case), choosing one of three layouts from the connected flag and which levels are
 * -1. removeItem deletes from DeviceDatabase before removing from the list, and taps go to the
 * optional listener.
 */
package com.velterix.bluetoothearphone;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.velterix.bluetooth.earphonf.R;

import java.util.List;

import app.ads.AdConsentState;
import shared.ads.common.NativeAdLoader;
import app.ads.AdConsentHelper;

/**
 * Implements SectionedAdapter so the fast-scroll bubble can show the first letter of the name at a
 * position, supplied by getSectionName.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * View type for a normal device card; getItemViewType also returns it for positions outside
     * the list.
     */
    private static final int TYPE_ITEM = 0;
    /**
     * View type for the ad card; onCreateViewHolder inflates the ad layout for any type other than
     * TYPE_ITEM.
     */
    private static final int TYPE_AD = 1;

    // Indices of left earbud, right earbud and case in the per-device arrays
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int CASE = 2;

    private Context context;
    private LayoutInflater inflater;
    /**
     * Kept ordered by DeviceDiffCallback.compare, so adapter positions follow name order rather
     * than insertion order.
     */
    private SortedList<EarphoneDevice> items;
    /**
     * At most one loader is held; each ad bind destroys the previous one, and releaseAd destroys
     * the current one when the screen is torn down.
     */
    private NativeAdLoader nativeAd;
    /**
     * Stays null until setOnItemClickListener is called; card taps and dispatchItemAction are
     * ignored while it is null.
     */
    private OnItemClickListener listener;

    public DeviceListAdapter(Context context, List<EarphoneDevice> list) {
        this.context = context;
        this.listener = null;

        this.inflater = LayoutInflater.from(context);

        // Use SortedList to sort items by device name
        this.items = new SortedList<>(EarphoneDevice.class,
                new DeviceListAdapter.DeviceDiffCallback(this));

        // addAll sorts the given devices with compare, and the callback turns the insertion into
        // notifyItemRangeInserted.
        this.items.addAll(list);
    }

    @Override
    public int getItemViewType(int position) {
        // A null name skips the marker check, so such an item is always a device card.
        if (items != null && items.size() > position) {
            EarphoneDevice item = items.get(position);
            // A dummy device entry marks the slot for an ad
            if (item.getName() != null && item.getName().equals("B_DUMMY_FOR_SHOW_ADS"))
                return TYPE_AD;
        }
        return TYPE_ITEM;
    }

    /**
     * Release native ad resources.
     */
    public void releaseAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    /**
     * Remove device item from list and database and update UI.
     *
     * @param index position of device item in list
     */
    public void removeItem(int index) {
        // The database row is deleted before the list entry, and the delete result is not checked,
        // so the list entry is removed even if the delete returned -1.
        if (items != null && index >= 0 && items.size() > index) {
            EarphoneDevice item = items.get(index);
            // Delete from database
            new DeviceDatabase(context).deleteDevice(item);
            // Remove from SortedList, whose callback notifies the UI
            items.remove(item);
        }
    }

    /**
     * Get device item from list.
     *
     * @param index position of device item in list
     */
    public EarphoneDevice getItem(int index) {
        // Returns null for a negative or too-large index, so callers must check before using the
        // device.
        if (items != null && index >= 0 && items.size() > index) {
            return items.get(index);
        }
        return null;
    }

    /*
     * Used by RecyclerView's fastscroll.
     */
    @Override
    public String getSectionName(int position) {
        // For the name "Buds" this returns "B"; a null or empty name, or a position past the end,
        // gives an empty section label.
        if (items != null && items.size() > position) {
            EarphoneDevice item = items.get(position);
            String name = item.getName();
            if (name == null || name.length() < 1)
                return "";
            else
                return name.substring(0, 1);
        }
        return "";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type decides the layout; the holder class created here must match the cast done
        // in onBindViewHolder.
        if (viewType == TYPE_ITEM) {
            View view = inflater.inflate(R.layout.recyclerview_item, parent, false);
            return new DeviceListAdapter.DeviceViewHolder(view);
        }
        else {
            View view = inflater.inflate(R.layout.recyclerview_item_ads, parent, false);
            return new DeviceListAdapter.AdViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows.
        return (items == null) ? 0 : items.size();
    }

    /**
     * Bind data to the RecyclerView.
     *
     * @param viewholder view holder of recycler view
     * @param position position of item in list
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewholder, int position) {
        // The type is recomputed from the item, so a device renamed to the marker would bind as an
        // ad after its next rebind.
        if (this.getItemViewType(position) == TYPE_ITEM) {
            DeviceListAdapter.DeviceViewHolder holder = (DeviceListAdapter.DeviceViewHolder) viewholder;

            // Get item position from the holder
            final int itemPosition = viewholder.getAdapterPosition();

            // Get individual item
            EarphoneDevice item = items.get(itemPosition);

            // Set data to views
            holder.nameText.setText(item.getName());
            // The address is shown under the name.
            holder.subtitleText.setText(item.getAddress());

            // A timestamp of -1 means no time was recorded for the device.
            long timestamp = item.getTimestamp();
            // While charging, or with no recorded time, the timestamp line is blanked so a
            // recycled view shows no old text.
            if (item.isCharging() || timestamp == -1) {
                holder.timestampText.setText("");
            }
            else {
                // DateUtils renders the time relative to now, for example a few minutes in the
                // past.
                holder.timestampText.setText(
                        DateUtils.getRelativeTimeSpanString(item.getTimestamp()));
            }

            // Only the right battery level of the device is known
            boolean isAirpods = item.isConnected() &&
                    item.getBatteryLevels()[LEFT] == -1 &&
                    item.getBatteryLevels()[RIGHT] != -1 &&
                    item.getBatteryLevels()[CASE] == -1;

            // Three-slot layout: the device is connected and does not match the right-only
            // pattern. With levels {-1, 80, -1} and connected, isAirpods is true and the
            // single-slot branch is used instead.
            if (item.isConnected() && !isAirpods) {
                Context context = inflater.getContext();
                // A part is labelled connected only when the device is charging and that part's
                // level is known; charging with levels {70, -1, 40} labels left and case connected
                // and right disconnected.
                boolean isChargingLeft = item.isCharging() && item.getBatteryLevels()[LEFT] != -1;
                boolean isChargingRight = item.isCharging() && item.getBatteryLevels()[RIGHT] != -1;
                boolean isChargingCase = item.isCharging() && item.getBatteryLevels()[CASE] != -1;

                String name = context.getString(R.string.airpods_l) + "(" +
                        (isChargingLeft ? context.getString(R.string.connected) :
                                context.getString(R.string.disconnected)) + ")";
                // The label is built from string resources with the part's state in parentheses.
                holder.connectionTexts[LEFT].setText(name);

                name = context.getString(R.string.airpods_r) + "(" +
                        (isChargingRight ? context.getString(R.string.connected) :
                                context.getString(R.string.disconnected)) + ")";
                holder.connectionTexts[RIGHT].setText(name);

                name = context.getString(R.string.airpods_case) + "(" +
                        (isChargingCase ? context.getString(R.string.connected) :
                                context.getString(R.string.disconnected)) + ")";
                holder.connectionTexts[CASE].setText(name);
                holder.connectionTexts[RIGHT].setVisibility(View.VISIBLE);
                holder.connectionTexts[CASE].setVisibility(View.VISIBLE);
            }
            else {
                // Single-slot layout: the first text shows only the overall charging state, and
                // the other two are hidden so recycled views drop old labels.
                holder.connectionTexts[LEFT].setText((!item.isCharging())
                        ? R.string.disconnected : R.string.connected);
                holder.connectionTexts[RIGHT].setVisibility(View.GONE);
                holder.connectionTexts[CASE].setVisibility(View.GONE);
            }

            // Update battery level text
            int[] batteryLevels = item.getBatteryLevels();

            if (item.isConnected() && !isAirpods) {
                // Rule for each level text: a known level shows as "70%", an unknown level shows
                // the unknown_level string only while charging, and otherwise the text is blank.
                String levelText = "";
                if (batteryLevels[LEFT] != -1)
                    levelText = batteryLevels[LEFT] + "%";
                else if (item.isCharging())
                    levelText = context.getString(R.string.unknown_level);
                holder.batteryTexts[LEFT].setText(levelText);

                levelText = "";
                if (batteryLevels[RIGHT] != -1)
                    levelText = batteryLevels[RIGHT] + "%";
                else if (item.isCharging())
                    levelText = context.getString(R.string.unknown_level);
                holder.batteryTexts[RIGHT].setText(levelText);

                levelText = "";
                if (batteryLevels[CASE] != -1)
                    levelText = batteryLevels[CASE] + "%";
                else if (item.isCharging())
                    levelText = context.getString(R.string.unknown_level);
                holder.batteryTexts[CASE].setText(levelText);
                // Slots two and three are made visible again because a recycled view may have
                // hidden them in a single-slot bind.
                holder.batteryTexts[RIGHT].setVisibility(View.VISIBLE);
                holder.batteryTexts[CASE].setVisibility(View.VISIBLE);
            }
            else if (isAirpods) {
                // In the right-only case, the right level is shown in the first slot, which is the
                // only one visible.
                String levelText = "";
                if (batteryLevels[RIGHT] != -1)
                    levelText = batteryLevels[RIGHT] + "%";
                else if (item.isCharging())
                    levelText = context.getString(R.string.unknown_level);
                holder.batteryTexts[LEFT].setText(levelText);

                holder.batteryTexts[RIGHT].setVisibility(View.GONE);
                holder.batteryTexts[CASE].setVisibility(View.GONE);
            }
            else {
                // Not connected: only the left level is shown, following the same known, unknown
                // or blank rule.
                String levelText = "";
                if (batteryLevels[LEFT] != -1)
                    levelText = batteryLevels[LEFT] + "%";
                else if (item.isCharging())
                    levelText = context.getString(R.string.unknown_level);
                holder.batteryTexts[LEFT].setText(levelText);

                holder.batteryTexts[RIGHT].setVisibility(View.GONE);
                holder.batteryTexts[CASE].setVisibility(View.GONE);
            }

            // Update battery icon
            int iconId;
            // Ten rows picked by level divided by 10, capped at 9; column 0 is the normal icon and
            // column 1 the charging icon. For example, 75 gives row 7, 100 gives 10 capped to 9,
            // and 0 to 9 give row 0. Rows 1 and 2, 3 and 4, and 5 and 6 share icons.
            int[][] batteryIcons = {
                    {
                            R.drawable.ic_battery_20_36dp,
                            R.drawable.ic_battery_charging_20_36dp
                    },
                    {
                            R.drawable.ic_battery_30_36dp,
                            R.drawable.ic_battery_charging_30_36dp
                    },
                    {
                            R.drawable.ic_battery_30_36dp,
                            R.drawable.ic_battery_charging_30_36dp
                    },
                    {
                            R.drawable.ic_battery_50_36dp,
                            R.drawable.ic_battery_charging_50_36dp
                    },
                    {
                            R.drawable.ic_battery_50_36dp,
                            R.drawable.ic_battery_charging_50_36dp
                    },
                    {
                            R.drawable.ic_battery_60_36dp,
                            R.drawable.ic_battery_charging_60_36dp
                    },
                    {
                            R.drawable.ic_battery_60_36dp,
                            R.drawable.ic_battery_charging_60_36dp
                    },
                    {
                            R.drawable.ic_battery_80_36dp,
                            R.drawable.ic_battery_charging_80_36dp
                    },
                    {
                            R.drawable.ic_battery_90_36dp,
                            R.drawable.ic_battery_charging_90_36dp
                    },
                    {
                            R.drawable.ic_battery_full_36dp,
                            R.drawable.ic_battery_charging_full_36dp
                    }
            };

            if (item.isConnected() && !isAirpods) {
                // Each of the three parts gets its own icon; a negative level keeps the unknown
                // icon.
                for (int i = 0; i < 3; i++) {
                    iconId = R.drawable.ic_battery_unknown_36dp;
                    if (batteryLevels[i] >= 0) {
                        // The charging column needs both the device charging flag and that part's
                        // entry in getChargingFlags, so a charging device can still show a
                        // non-charging icon for a part whose flag is false.
                        iconId = batteryIcons[Math.min(batteryLevels[i] / 10, 9)]
                                [(item.isCharging() && item.getChargingFlags()[i]) ? 1 : 0];
                    }
                    holder.batteryIcons[i].setImageResource(iconId);
                }
                holder.batteryIcons[RIGHT].setVisibility(View.VISIBLE);
                holder.batteryIcons[CASE].setVisibility(View.VISIBLE);
            }
            else if (isAirpods) {
                // The right-only case uses the right level and the right charging flag but draws
                // into the first icon view.
                iconId = R.drawable.ic_battery_unknown_36dp;
                if (batteryLevels[RIGHT] >= 0) {
                    iconId = batteryIcons[Math.min(batteryLevels[RIGHT] / 10, 9)]
                            [(item.isCharging() && item.getChargingFlags()[RIGHT]) ? 1 : 0];
                }
                holder.batteryIcons[LEFT].setImageResource(iconId);
                holder.batteryIcons[RIGHT].setVisibility(View.GONE);
                holder.batteryIcons[CASE].setVisibility(View.GONE);
            }
            else {
                // Disconnected devices use the left level and left charging flag for the single
                // icon.
                iconId = R.drawable.ic_battery_unknown_36dp;
                if (batteryLevels[LEFT] >= 0) {
                    iconId = batteryIcons[Math.min(batteryLevels[LEFT] / 10, 9)]
                            [(item.isCharging() && item.getChargingFlags()[LEFT]) ? 1 : 0];
                }
                holder.batteryIcons[LEFT].setImageResource(iconId);
                holder.batteryIcons[RIGHT].setVisibility(View.GONE);
                holder.batteryIcons[CASE].setVisibility(View.GONE);
            }

            // A new listener is set on every bind; it reads the adapter position at tap time so a
            // card that moved after binding still reports its current index, and a removed card
            // (negative position) is ignored.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int curPos = viewholder.getAdapterPosition();
                    if (items != null && curPos >= 0 && listener != null) {
                        listener.onItemClick(curPos, items.get(curPos));
                    }
                }
            });
        }
        else {
            // Check if we should display ad
            // At WARNING level the ad card is left unbound and no loader is created.
            if (new AdConsentHelper(context).getConsentState() == AdConsentState.WARNING) {
                // Returning here leaves the ad card empty and keeps any existing loader.
                return;
            }
            // Bind ad
            DeviceListAdapter.AdViewHolder holder = (DeviceListAdapter.AdViewHolder) viewholder;
            // The previous loader is destroyed first, so only the most recently bound ad card
            // keeps a live loader.
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
            // The loader fills the ad card's CardView using the ad unit id from string resources.
            nativeAd = new NativeAdLoader(
                    context,
                    holder.cardView, context.getString(R.string.admob_native_advance_id)
            );
            nativeAd.load();
        }
    }

    /**
     * Get position of item in list.
     */
    public int indexOf(EarphoneDevice item) {
        // Returns -1 both for a null list and when SortedList cannot find the device.
        return (items == null) ? -1 : items.indexOf(item);
    }

    /**
     * Set click listener.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Passing null turns off tap and action forwarding.
        this.listener = listener;
    }

    /**
     * Forward an item event to the listener.
     */
    public void dispatchItemAction(int position, EarphoneDevice item) {
        // Does nothing while no listener is set.
        if (listener != null)
            listener.onItemAction(position, item);
    }

    /**
     * Update device item in list and notify UI changes.
     */
    public void updateItem(int position, EarphoneDevice item) {
        // updateItemAt replaces the device and re-sorts it if compare now places it elsewhere, in
        // which case position then refers to whatever device moved into that slot; because
        // areContentsTheSame is always false, the callback already reports a change, and
        // notifyItemChanged adds one more.
        if (items != null && position >= 0 && items.size() > position) {
            items.updateItemAt(position, item);
            notifyItemChanged(position);
        }
    }

    /**
     * ViewHolder that holds ad view.
     */
    private static class AdViewHolder extends RecyclerView.ViewHolder {
        /**
         * The ad container that NativeAdLoader fills.
         */
        CardView cardView;

        AdViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardView);
        }
    }

    /**
     * ViewHolder that holds device item view.
     */
    private static class DeviceViewHolder extends RecyclerView.ViewHolder {

        /**
         * Tap target for the whole device card.
         */
        CardView cardView;
        TextView nameText;
        TextView subtitleText;
        TextView[] connectionTexts;
        TextView[] batteryTexts;
        ImageView[] batteryIcons;
        TextView timestampText;

        DeviceViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardView);
            nameText = itemView.findViewById(R.id.tv_name);
            subtitleText = itemView.findViewById(R.id.tv_name_sub);
            // Each array is indexed by LEFT, RIGHT and CASE to match the battery level and
            // charging flag arrays used in onBindViewHolder.
            connectionTexts = new TextView[3];
            connectionTexts[LEFT] = itemView.findViewById(R.id.tv_connection_status);
            connectionTexts[RIGHT] = itemView.findViewById(R.id.tv_connection_status2);
            connectionTexts[CASE] = itemView.findViewById(R.id.tv_connection_status3);
            batteryTexts = new TextView[3];
            batteryTexts[LEFT] = itemView.findViewById(R.id.tv_battery_level);
            batteryTexts[RIGHT] = itemView.findViewById(R.id.tv_battery_level2);
            batteryTexts[CASE] = itemView.findViewById(R.id.tv_battery_level3);
            batteryIcons = new ImageView[3];
            batteryIcons[LEFT] = itemView.findViewById(R.id.iv_battery_level);
            batteryIcons[RIGHT] = itemView.findViewById(R.id.iv_battery_level2);
            batteryIcons[CASE] = itemView.findViewById(R.id.iv_battery_level3);
            timestampText = itemView.findViewById(R.id.tv_timestamp);
        }
    }

    /**
     * Callback that orders the SortedList and forwards its changes to the adapter.
     */
    private static class DeviceDiffCallback extends SortedList.Callback<EarphoneDevice> {

        /**
         * Adapter that receives the notify calls relayed from SortedList changes.
         */
        private RecyclerView.Adapter adapter;

        DeviceDiffCallback(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean areItemsTheSame(EarphoneDevice oldItem, EarphoneDevice newItem) {
            // A null item or address counts as the same item, so SortedList treats such entries as
            // duplicates of each other.
            if (oldItem == null || newItem == null || oldItem.getAddress() == null
                    || newItem.getAddress() == null)
                return true;
            return oldItem.getAddress().equals(newItem.getAddress());
        }

        @Override
        public boolean areContentsTheSame(EarphoneDevice oldItem, EarphoneDevice newItem) {
            // Always false, so every update through updateItemAt is reported as a change and the
            // card is rebound.
            return false;
        }

        @Override
        public int compare(EarphoneDevice o1, EarphoneDevice o2) {
            // Null items or names compare as equal, leaving their order undefined.
            // String.compareTo is case-sensitive, so "Zeta" sorts before "airpods" because
            // uppercase letters have lower code points.
            if (o1 == null || o2 == null || o1.getName() == null || o2.getName() == null)
                return 0;
            return o1.getName().compareTo(o2.getName());
        }

        /**
         * Each change callback is forwarded to the adapter notification of the same kind (changed,
         * inserted, removed, moved). Swapping a pair sends the wrong notification.
         */
        @Override
        public void onChanged(int position, int count) {
            adapter.notifyItemRangeChanged(position, count);
        }

        @Override
        public void onInserted(int position, int count) {
            adapter.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            adapter.notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            adapter.notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Listener for item events.
     */
    public interface OnItemClickListener {
        /**
         * Called from a card tap with the tap-time index.
         */
        void onItemClick(int index, EarphoneDevice item);
        /**
         * Only called through dispatchItemAction.
         */
        void onItemAction(int index, EarphoneDevice item);
    }
}
