/*
 * Bottom sheet that lists ListItem entries under a title with a cancel label, marks the entry
 * whose value matches the selected key, and passes a tapped entry to a listener before closing.
 * The constructor inflates the layout through BottomView and wires the list, its adapter and the
 * cancel action. The chainable setters then supply data, title, listener and selected key. These
 * are stored in fields that the inner adapter and click listener read when rows are drawn or
 * tapped.
 */
package com.mitetia.mobile.gsds.basic.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitetia.mobile.gsds.R;
import com.mitetia.mobile.gsds.data.ListItem;

import java.util.List;

public class BottomSimpleListView extends BottomView {
	private final ListView listView;
	private final TextView titleTextView;
	private final TextView cancelView;
	private OnItemClickListener listener;
	private List<ListItem> list;
	private BottomListAdapter adapter;
	private String selectedKey;
	private Context context = null;

	public BottomSimpleListView(Context context) {
		super(context, R.style.BottomViewTheme_Defalut,null);
		setAnimation(R.style.BottomToTopAnim);
		setView(getLayoutId());
		// The adapter reads this context only in getView, when rows are created, which happens
		// after the constructor has finished.
		this.context=context;
		View view = getView();
		listView = (ListView) view.findViewById(R.id.bottom_list);
		titleTextView = (TextView) view.findViewById(R.id.bottom_title);
		cancelView = (TextView) view.findViewById(R.id.bottom_cancel);
		titleTextView.setText("请选择");
		listView.setOnItemClickListener(new BottomSimpleListViewOnItemClickListener());
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissBottomView();
			}
		});
		adapter = new BottomListAdapter();
		listView.setAdapter(adapter);
	}

	/**
	 * Subclasses can override this to use another layout, but it must still contain the
	 * bottom_list, bottom_title and bottom_cancel ids looked up below.
	 */
	protected int getLayoutId() {
		return R.layout.bottom_simple_list;
	}

	/**
	 * Keeps the caller's list itself rather than a copy and redraws the rows. Passing null shows
	 * an empty list.
	 */
	public BottomSimpleListView setData(List<ListItem> list) {
		this.list = list;
		adapter.notifyDataSetChanged();
		return this;
	}

	public BottomSimpleListView setListener(OnItemClickListener listener) {
		this.listener = listener;
		return this;
	}

	public BottomSimpleListView setTitle(String title) {
		titleTextView.setText(title);
		return this;
	}

	/**
	 * The adapter is not notified here, so rows that are already drawn keep their old mark. Set
	 * this before setData or before showing the sheet. A null key marks no row.
	 */
	public BottomSimpleListView setSelectedKey(String selectedKey) {
		this.selectedKey = selectedKey;
		return this;
	}

	public class BottomSimpleListViewOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// With no listener set, a tap does nothing and the sheet stays open.
			if (listener != null) {
				listener.onItemClick(view, adapter.getItem(position));
				dismissBottomView();
			}
		}
	}

	public interface OnItemClickListener {
		public void onItemClick(View view, ListItem item);
	}

	public class BottomListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public ListItem getItem(int position) {
			return list == null ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Rows are recycled: a new row is inflated only when convertView is null. Its child
			// views are cached in a ViewHolder stored as the tag, so reused rows skip
			// findViewById.
			ViewHolder viewHolder = null;
			if(convertView==null)
			{
				convertView = LayoutInflater.from(context).inflate(R.layout.bottom_simple_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.buttomItem = (TextView)convertView.findViewById(R.id.buttom_item);
				viewHolder.selected = (ImageView)convertView.findViewById(R.id.buttom_item_selected);
			
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			
			viewHolder.buttomItem.setText(getItem(position).getName());
			// The check icon is hidden again when the value does not match, because a recycled row
			// may still show it from an earlier position.
			if (getItem(position).getValue().equals(selectedKey)) {
				viewHolder.selected.setVisibility(View.VISIBLE);
			} else {
				viewHolder.selected.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView buttomItem;
			ImageView selected;
		}
	}
}
