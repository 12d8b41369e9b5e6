package com.ZENDAVEL.Common.View;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A small popup menu shown under an anchor view. Items are laid out in a row (HORIZONTAL) or a
 * column (VERTICAL); a tap reports the item's position and action id, then closes the menu.
 */
public class QuickAction {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public interface OnActionItemClickListener {
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context mContext = null;
	private PopupWindow mWindow = null;
	private LinearLayout mTrack = null;
	private ArrayList<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mItemClickListener = null;

	public QuickAction(Context context, int orientation) {
		mContext = context;

		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		mTrack.setBackgroundColor(Color.rgb(0x37, 0x47, 0x4F));

		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setOutsideTouchable(true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void addActionItem(final ActionItem action) {
		final int pos = mActionItems.size();
		mActionItems.add(action);

		TextView itemView = new TextView(mContext);
		itemView.setText(action.getTitle());
		itemView.setTextColor(Color.WHITE);
		itemView.setPadding(24, 16, 24, 16);
		if (action.getIcon() != null) {
			itemView.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		}
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				dismiss();
			}
		});
		mTrack.addView(itemView);
	}

	public ActionItem getActionItem(int index) {
		return mActionItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
