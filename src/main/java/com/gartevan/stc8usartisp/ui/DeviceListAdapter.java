/*
 * Binds each UserDeviceTypeListItem of the held list to an item_device row that shows only its
 * name. getCount and getItem read that list directly on every call, and getView inflates a row
 * only when the list view has none to recycle.
 */
package com.gartevan.stc8usartisp.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartevan.stc8usartisp.R;
import com.gartevan.stc8usartisp.models.UserDeviceTypeListItem;

import java.util.List;

/**
 * One row a device type. It keeps the list it is given, so the caller changes that list in place
 * and then calls notifyDataSetChanged.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    private final List<UserDeviceTypeListItem> deviceList;

    public DeviceListAdapter(Context context, List<UserDeviceTypeListItem> deviceList) {
        this.context = context;
        this.deviceList = deviceList;
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so an id names a place in the list, not a device
        // type, and changes whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row that already has the layout, so inflation
        // happens only for new rows; attachToRoot is false because the ListView adds the row
        // itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }
        TextView tvDeviceName = convertView.findViewById(R.id.tv_device_name);
        tvDeviceName.setText(deviceList.get(position).getName());
        return convertView;
    }
}
