/*
 * Adapts a list of TargetLocationModel places for a list view. Each text_item row shows the
 * place's name in the colour passed to the constructor. setPoiList swaps in a new list and
 * refreshes the view.
 */
package com.rallevik.passenger.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallevik.passenger.R;
import com.rallevik.passenger.model.TargetLocationModel;

import java.util.List;

/**
 * 地点列表, 每行显示一个地点的名称. 列表为 null 时没有行.
 */
public class SelectPoiAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<TargetLocationModel> poiList;
	/** 文字颜色 */
	private int textColor;

	public SelectPoiAdapter(Context context, List<TargetLocationModel> poiList, int textColor) {
		inflater = LayoutInflater.from(context);
		this.poiList = poiList;
		// This is a colour value of the kind TextView.setTextColor takes, not a resource id.
		this.textColor = textColor;
	}

	/**
	 * 换成新的列表并刷新
	 */
	public void setPoiList(List<TargetLocationModel> poiList) {
		this.poiList = poiList;
		// Without this call the list view keeps showing the old rows and the old count.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return poiList == null ? 0 : poiList.size();
	}

	@Override
	public Object getItem(int position) {
		return poiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.text_item, parent, false);
		}
		TextView textTv = (TextView) convertView.findViewById(R.id.tv_text);
		textTv.setText(poiList.get(position).getName());
		textTv.setTextColor(textColor);
		return convertView;
	}
}
