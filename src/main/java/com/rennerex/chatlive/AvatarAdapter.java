/*
 * Feeds a grid of avatar cells from a list of JSON items. At draw time it resolves each item's id
 * string to a drawable by name and colours the cell by its checked flag. Because items is public,
 * the picker can change flags in place and redraw.
 */
package com.rennerex.chatlive;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The avatar picker's grid. Each item's "id" names the drawable it shows (man1..man25,
 * woman1..woman21); the item whose "checked" is true gets a highlighted background.
 */
public class AvatarAdapter extends BaseAdapter {

    private Context context;
    public ArrayList<JSONObject> items;

    public AvatarAdapter(Context context, ArrayList<JSONObject> items) {
        this.context = context;
        this.items = items;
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
        // Positions serve as ids, so an id follows the slot, not the item, when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(context).inflate(R.layout.item_avatar, parent, false);
        }
        JSONObject item = items.get(position);
        // getIdentifier yields 0 when no drawable of that name exists in this package.
        int resourceId = context.getResources().getIdentifier(item.optString("id"), "drawable", context.getPackageName());
        ((ImageView) cell.findViewById(R.id.avatar_image)).setImageResource(resourceId);
        // Both states are set on every call because a recycled cell would otherwise keep the
        // previous item's background.
        cell.setBackgroundResource(item.optBoolean("checked") ? R.color.avatar_checked : R.color.avatar_unchecked);
        return cell;
    }
}
