/*
 * Turns a list of DMVideo objects into list rows: it reuses recycled row views and fills each one
 * from a single item's fields, while Picasso loads the thumbnail in the background.
 */
package com.normefen.raatvideoshd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One row a video: its thumbnail, title, channel and duration as minutes:seconds.
 */
public class CustomListAdapter extends ArrayAdapter<DMVideo> {

    public CustomListAdapter(Context context, ArrayList<DMVideo> videos) {
        // getView inflates list_row itself, so the list rows never use the resource id 0 passed
        // here.
        super(context, 0, videos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, which is safe to do because every field below is
        // overwritten for the new item.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row, parent, false);
        }
        // The duration is split as seconds / 60 and seconds % 60, so 125 becomes 2:05; Locale.US
        // keeps the digits ASCII on any device.
        DMVideo video = getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(video.getTitle());
        ((TextView) convertView.findViewById(R.id.channel)).setText(video.getChannel());
        ((TextView) convertView.findViewById(R.id.duration)).setText(String.format(Locale.US, "%d:%02d",
                video.getDuration() / 60, video.getDuration() % 60));
        Picasso.with(getContext()).load(video.getThumbnail_120_url())
                .into((ImageView) convertView.findViewById(R.id.thumbnail));
        return convertView;
    }
}
