/*
 * RecyclerView adapter that lists helmet devices, each row showing a name and a state line. It
 * keeps its own list, which setData replaces wholesale and changeDeviceState updates by serial
 * number or extends, and every change redraws the whole list. Each bound row stores its position
 * in the view tag, which the row's click handler uses to look up the device and report its name
 * and serial to the ItemOnClickListener.
 */
package com.ixnedor.wisdomsite_helmet_setting;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HelmetDeviceListAdapter extends RecyclerView.Adapter {
    private List<HelmetDeviceInfo> helmetDeviceInfoList = new ArrayList<>();
    private ItemOnClickListener itemOnClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.helmet_device_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HelmetDeviceInfo helmetDeviceInfo = helmetDeviceInfoList.get(position);
        MyViewHolder viewHolder = (MyViewHolder) holder;
        // The position tag is rewritten on every bind, and notifyDataSetChanged rebinds all rows,
        // so after each change a tag matches the current list.
        viewHolder.itemView.setTag(position);
        viewHolder.helmetDeviceTextView.setText(helmetDeviceInfo.getDeviceName());
        viewHolder.helmetDeviceStateTextView.setText(helmetDeviceInfo.getStateText());
    }

    @Override
    public int getItemCount() {
        return helmetDeviceInfoList.size();
    }

    /**
     * Copies the given items into the adapter's own list; null leaves the list empty.
     */
    public void setData(List<HelmetDeviceInfo> helmetDeviceInfoList) {
        this.helmetDeviceInfoList.clear();
        if (helmetDeviceInfoList != null) {
            this.helmetDeviceInfoList.addAll(helmetDeviceInfoList);
        }
        notifyDataSetChanged();
    }

    void addData(HelmetDeviceInfo helmetDeviceInfo) {
        helmetDeviceInfoList.add(helmetDeviceInfo);
        notifyDataSetChanged();
    }

    /**
     * Updates the first row whose serial equals deviceSn, and appends a new row when there is no
     * match. E.g. with one row holding serial "A1", calling with "A1" and "Bonded" changes that
     * row's text, while calling with "B2" adds a second row.
     */
    void changeDeviceState(String deviceSn, String deviceName, String stateText) {
        boolean isExist = false;
        for (HelmetDeviceInfo helmetDeviceInfo : helmetDeviceInfoList) {
            if (helmetDeviceInfo.getDeviceSn().equals(deviceSn)) {
                helmetDeviceInfo.setStateText(stateText);
                notifyDataSetChanged();
                isExist = true;
                break;
            }
        }
        if (!isExist) addData(new HelmetDeviceInfo(deviceName, deviceSn, stateText));
    }


    // recyclerView 的每一个 item 点击操作事件
    private class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView helmetDeviceTextView;
        TextView helmetDeviceStateTextView;

        MyViewHolder(View itemView) {
            super(itemView);
            helmetDeviceTextView = itemView.findViewById(R.id.helmetDeviceTextView);
            helmetDeviceStateTextView = itemView.findViewById(R.id.helmetDeviceStateTextView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored until a listener is set.
            if (itemOnClickListener != null) {
                // The tag holds the Integer position stored in onBindViewHolder.
                HelmetDeviceInfo helmetDeviceInfo = helmetDeviceInfoList.get((Integer) v.getTag());
                itemOnClickListener.onClick(helmetDeviceInfo.getDeviceName(), helmetDeviceInfo.getDeviceSn());
            }
        }
    }

    public void setItemOnClickListener(ItemOnClickListener itemOnClickListener) {
        this.itemOnClickListener = itemOnClickListener;
    }

    interface ItemOnClickListener {
        void onClick(String deviceName, String deviceSn);
    }
}
