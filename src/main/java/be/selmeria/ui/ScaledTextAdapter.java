/*
 * List adapter that shows each string in the platform one-line row, with its text set to 80% of
 * the result_text_size dimension.
 */
package be.selmeria.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import be.selmeria.R;

import java.util.List;

public class ScaledTextAdapter extends ArrayAdapter<String> {

	public ScaledTextAdapter(Context context, List<String> items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView tv = (TextView) view;
		Resources r = getContext().getResources();
		// The dimension is read as whole pixels and applied in pixels, so 50 px gives 40 px text
		// with no further scaling.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				0.8f * r.getDimensionPixelSize(R.dimen.result_text_size));
		return view;
	}

}
