/*
 * Binds DeviceInfoItem entries to rows with a name field and a value field for a list view.
 * getView reuses a recycled row when one is given and caches its two TextViews in a holder stored
 * as the view's tag, so findViewById runs only when a row is first inflated.
 */
package org.codechimp.mifistatus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Array adapter for MiFi information
 */
public class NameValueItemAdapter extends ArrayAdapter<MiFiDeviceInfoXmlParser.DeviceInfoItem> {

	private Context context;
	
	private class ViewHolder {
		TextView txtName;
		TextView txtValue;
	}
	
	public NameValueItemAdapter(Context context, int resourceId,
							   List<MiFiDeviceInfoXmlParser.DeviceInfoItem> items) {
		super(context, resourceId, items);
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
				
		MiFiDeviceInfoXmlParser.DeviceInfoItem item = getItem(position);
		
		ViewHolder holder = null;
		LayoutInflater mInflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A new row is inflated only when none is recycled. A recycled row must have been created
		// here, because its tag is cast to ViewHolder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.name_value_item, null);
			holder = new ViewHolder();
			holder.txtName = (TextView) convertView
					.findViewById(R.id.textViewItemName);
			holder.txtValue = (TextView) convertView
					.findViewById(R.id.textViewItemValue);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.txtName.setText(item.infoName);
		holder.txtValue.setText(item.infoValue);
		
		return convertView;
	}
	
}
