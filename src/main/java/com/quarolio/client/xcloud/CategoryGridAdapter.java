/*
 * Grid adapter that shows one category cell per entry of a text array, pairing each label with the
 * image resource at the same index in a parallel array.
 */
package com.quarolio.client.xcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarolio.client.R;

public class CategoryGridAdapter extends BaseAdapter {
    private Context mContext;
    private final String[] text;
    /**
     * Parallel to text: getCount uses text.length, so imageId needs at least as many entries or
     * getView throws ArrayIndexOutOfBoundsException.
     */
    private final int[] imageId;

    public CategoryGridAdapter(Context context, String[] text, int[] imageId) {
        mContext = context;
        this.text = text;
        this.imageId = imageId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // A view is inflated only when there is no convertView to reuse; text and image are set
        // on either.
        if (convertView == null) {
            view = new View(mContext);
            view = inflater.inflate(R.layout.pc_category_item, null);
        } else {
            view = convertView;
        }

        // set value into textview
        TextView textView = (TextView) view.findViewById(R.id.grid_text);
        textView.setText(text[position]);

        // set image for this position
        ImageView imageView = (ImageView) view.findViewById(R.id.grid_image);
        imageView.setImageResource(imageId[position]);

        return view;
    }

    @Override
    public int getCount() {
        return text.length;
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId carry no data (null and 0 for every position), so callers must
        // work from the position itself.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
