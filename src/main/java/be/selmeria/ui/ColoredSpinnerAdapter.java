package be.selmeria.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The closed spinner shows descriptions[position]. The drop-down shows items. The text colour, once
 * set, is used for the closed spinner.
 */
public class ColoredSpinnerAdapter extends ArrayAdapter<String> {

	private final String[] descriptions;
	private OptionalInt textColor = new OptionalInt();
	private boolean dirty = false;

	/**
	 * desc and items pair up by index. With an empty desc the clamp yields -1.
	 */
	public ColoredSpinnerAdapter(Context context, String[] desc, String[] items) {
		super(context, android.R.layout.simple_spinner_item, items);
		descriptions = desc;
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * The value is passed straight to setTextColor, so it must be a colour int.
	 */
	public void setTextColor(int value) {
		textColor.setValue(value);
	}

	public boolean hasTextColor() {
		return !textColor.isUnset();
	}

	public int getTextColor() {
		return textColor.getValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//clamp the position to the available descriptions
		if (position >= descriptions.length)
			position = descriptions.length - 1;
		View view = super.getView(position, convertView, parent);
		TextView tv = view.findViewById(android.R.id.text1);
		tv.setText(descriptions[position]);
		if (!textColor.isUnset()) {
			tv.setTextColor(textColor.getValue());
		}
		return view;
	}
}
