/*
 * Builds one list row per Puntate item. Each call inflates the list_row layout and fills four text
 * views from the item's string getters. It then has Picasso load the item's image string into a
 * thumbnail. Any exception while filling the row is logged, and the row is still returned.
 */
package it.dravoria.fastdating.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.dravoria.fastdating.R;

import java.util.List;

public class CustomAdapter_puntate  extends ArrayAdapter<Puntate> {
    public CustomAdapter_puntate(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
    }
    /**
     * A fresh row is inflated on every call, and convertView is never reused. Each returned view
     * therefore belongs only to the position it was built for.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.list_row, null);

        TextView title_video = mView.findViewById(R.id.title_video);
        TextView subtitle_video = mView.findViewById(R.id.subtitle_video);
        TextView duration_video = mView.findViewById(R.id.duration_video);
        TextView data_video = mView.findViewById(R.id.data_video);

        ImageView foto_video = mView.findViewById(R.id.list_video_image);

        // If any step in this block throws, the views set before it keep their text. The views
        // after it stay as they are in the inflated layout.
        try {

            Puntate c = getItem(position);

            title_video.setText(c.getTitle_video());
            subtitle_video.setText(c.getSubtitle_video());
            duration_video.setText(c.getVideo_durata());
            data_video.setText(c.getData_video());
            // The string is handed to Picasso as a location to load. Picasso scales the picture to
            // 70 by 50 pixels and fills the ImageView when loading finishes.
            Picasso.with(getContext()).load(c.getFoto_video()).resize(70, 50).into(foto_video);

        } catch (Exception e) {
            Log.e("myapp", e.getMessage());
        }

        return mView;
    }
}
