/*
 * Click handler that styles its own button as selected and the other as unselected, then sets the
 * activity's online flag to 1, empties its topics and refreshes it.
 */
package cn.taldabex.bbsclient;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;

import org.json.JSONArray;

class ActActivityClosure implements View.OnClickListener{

	/**
	 * Nothing here assigns these fields, so all must be set before the first click.
	 */
	Button otherButton;
	Button button;
	ColorStateList selectedColor;
	ColorStateList unselectedColor;
    ActActivity activity;
	@Override
	public void onClick(View v) {
		otherButton.setBackgroundResource(R.drawable.button_type_unselect);
		button.setBackgroundResource(R.drawable.button_type_selected);
		button.setTextColor(selectedColor);
		otherButton.setTextColor(unselectedColor);
		activity.online = 1;
		activity.topics=new JSONArray();
		activity.onRefresh();
	}
}
