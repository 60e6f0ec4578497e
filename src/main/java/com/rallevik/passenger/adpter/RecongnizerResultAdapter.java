/*
 * Adapts a list of strings for a list view, putting each string into the tv_text view of one
 * text_item row.
 */
package com.rallevik.passenger.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallevik.passenger.R;

import java.util.List;

/**
 * 语音识别结果列表, 每行显示一个结果. 列表为 null 时没有行.
 */
public class RecongnizerResultAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<String> resultList;

	public RecongnizerResultAdapter(Context context, List<String> resultList) {
		inflater = LayoutInflater.from(context);
		// The caller's list is kept by reference, so changes the caller makes to it show up the
		// next time the view asks for rows.
		this.resultList = resultList;
	}

	@Override
	public int getCount() {
		return resultList == null ? 0 : resultList.size();
	}

	@Override
	public Object getItem(int position) {
		return resultList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused and only its text is replaced, so each visible row is
			// inflated once.
			convertView = inflater.inflate(R.layout.text_item, parent, false);
		}
		TextView textTv = (TextView) convertView.findViewById(R.id.tv_text);
		textTv.setText(resultList.get(position));
		return convertView;
	}
}
