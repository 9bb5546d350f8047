/*
 * Shows a list of AccountInfo entries in a spinner-style drop-down, each row with the account name
 * and a delete icon. Row views are inflated by resource name at runtime and reused through a
 * ViewHolder kept in the view's tag. Taps on a row and on its delete icon both go to a single
 * ItemActionListener as a position. The caller decides what selecting or deleting means and must
 * update the list itself.
 */
package com.lanverix.accountlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lanverix.data.AccountInfo;
import com.lanverix.config.LogUtil;
import com.lanverix.utils.ResourceUtil;

import java.util.ArrayList;

public class AccountSpinnerAdapter extends BaseAdapter implements SpinnerAdapter{

	private Context context;
	/**
	 * Held by reference from the constructor, so changes the caller makes to this list appear
	 * after notifyDataSetChanged.
	 */
	private ArrayList<AccountInfo> items;
	/**
	 * Optional; while it is null, row and delete taps do nothing.
	 */
	private ItemActionListener listener;
	
	public  AccountSpinnerAdapter(Context context,ArrayList<AccountInfo> items){
		this.context = context;
		this.items = items;
	}
	
	public void setListener(ItemActionListener listener){
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift when an earlier entry is removed.
		return position;
	}
	
	private class ViewHolder{
		TextView  nameText;
		ImageView deleteImage;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			
			// The layout and view ids are looked up by name in the host package rather than
			// through R constants.
			int resourceID = ResourceUtil.getResId(context.getPackageName(), "layout",
					"userinfo_spinner_layout");
			convertView = LayoutInflater.from(context).inflate(resourceID, parent, false);
			
			holder.nameText = (TextView) convertView.findViewById(ResourceUtil.getResId(context.getPackageName(), "id",
					"name_tv"));
			holder.deleteImage = (ImageView) convertView.findViewById(ResourceUtil.getResId(context.getPackageName(), "id",
					"delete_img"));
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// On first inflate this attaches the new holder so later reuse can find it; on reuse it
		// stores the same holder again.
		convertView.setTag(holder);
		
		holder.nameText.setText(items.get(position).userName);
		
		// Both listeners are replaced on every bind so the captured position matches the row now
		// shown; a recycled view that showed row 0 and now shows row 3 reports 3.
		holder.deleteImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onItemDelete(position);
				}
				
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onItemSelected(position);
				}
				
			}
		});
		
		LogUtil.log("getView siez = " + getCount());
		
		return convertView;
	}
	
	public interface ItemActionListener{
		void onItemSelected(int position);
		
		void onItemDelete(int position);
	}

}
