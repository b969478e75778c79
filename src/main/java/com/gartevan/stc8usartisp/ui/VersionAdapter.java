/*
 * A ListView adapter that renders hex firmware files as rows showing version, release date and an
 * upgrade button, and tracks one selected file by id. updateData swaps in a list and a selection
 * and refreshes the view. Tapping a row makes that file the selection, redraws all rows and
 * notifies the selection listener. The row's button reports its file to the upgrade listener.
 * Because selection is stored as an id, it follows the file rather than a row position.
 */
package com.gartevan.stc8usartisp.ui;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.gartevan.stc8usartisp.R;
import com.gartevan.stc8usartisp.models.HexFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VersionAdapter extends BaseAdapter {
    private Context context;
    private List<HexFile> hexFileList;
    /**
     * -1 means nothing is selected. Every row whose file id equals this value is highlighted, so
     * duplicate ids would highlight several rows.
     */
    private int selectedHexId = -1;
    private OnUpgradeClickListener upgradeListener;
    /**
     * A single formatter, created once and shared by all rows, renders dates as year-month-day.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private OnSelectionChangeListener selectionChangeListener;

    // 定义选择改变的接口
    public interface OnSelectionChangeListener {
        void onSelectionChanged(HexFile hexFile);
    }

    public interface OnUpgradeClickListener {
        void onUpgradeClick(HexFile hexFile);
    }

    public VersionAdapter(Context context) {
        this.context = context;
        this.hexFileList = new ArrayList<>();
    }

    public void updateData(List<HexFile> newList, int selectedId) {
        // The caller's list is stored directly, so later changes the caller makes to it appear on
        // the next refresh.
        this.hexFileList = newList;
        this.selectedHexId = selectedId;
        notifyDataSetChanged();
    }

    public void setOnUpgradeClickListener(OnUpgradeClickListener listener) {
        this.upgradeListener = listener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionChangeListener = listener;
    }

    @Override
    public int getCount() {
        return hexFileList.size();
    }

    @Override
    public Object getItem(int position) {
        return hexFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids do not stay with a file when the data
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row reuses the holder stored in its tag, which avoids repeated findViewById
        // calls on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_version, parent, false);
            holder = new ViewHolder();
            holder.tvVersion = convertView.findViewById(R.id.tv_version);
            holder.tvReleaseDate = convertView.findViewById(R.id.tv_release_date);
            holder.btnUpgrade = convertView.findViewById(R.id.btn_upgrade);
            holder.itemContainer = convertView.findViewById(R.id.item_container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HexFile hexFile = hexFileList.get(position);
        boolean isSelected = hexFile.getId() == selectedHexId;

        // 设置点击事件
        holder.itemContainer.setOnClickListener(v -> {
            selectedHexId = hexFile.getId();
            notifyDataSetChanged();
            if (selectionChangeListener != null) {
                selectionChangeListener.onSelectionChanged(hexFile);
            }
        });

        // 升级按钮点击事件
        holder.btnUpgrade.setOnClickListener(v -> {
            if (upgradeListener != null) {
                upgradeListener.onUpgradeClick(hexFile);
            }
        });

        // 更新选中状态的样式
        setItemStyle(holder, isSelected);

        // 设置文本内容
        holder.tvVersion.setText(hexFile.getVersion());

        // 格式化日期
        if (hexFile.getReleaseDate() != null) {
            holder.tvReleaseDate.setText(sdf.format(hexFile.getReleaseDate()));
        } else {
            holder.tvReleaseDate.setText("");
        }

        return convertView;
    }

    /**
     * Both branches set every styled property, so a recycled row never keeps colours or a
     * background from the other state.
     */
    private void setItemStyle(ViewHolder holder, boolean isSelected) {
        if (isSelected) {
            // 选中状态的样式
            holder.tvVersion.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.tvReleaseDate.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.itemContainer.setBackgroundColor(context.getResources().getColor(R.color.selected_bg));
            holder.btnUpgrade.setTextColor(context.getResources().getColor(android.R.color.white));
            holder.btnUpgrade.setBackgroundResource(R.drawable.btn_upgrade_background_selected);
        } else {
            // 未选中状态的样式
            holder.tvVersion.setTextColor(context.getResources().getColor(R.color.normal_text));
            holder.tvReleaseDate.setTextColor(context.getResources().getColor(R.color.normal_text));
            holder.itemContainer.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            holder.btnUpgrade.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            holder.btnUpgrade.setBackgroundResource(R.drawable.btn_upgrade_background);
        }
    }

    /**
     * Caches a row's child views and is stored in that row's tag by getView.
     */
    static class ViewHolder {
        View itemContainer;
        TextView tvVersion;
        TextView tvReleaseDate;
        AppCompatButton btnUpgrade;
    }
}
