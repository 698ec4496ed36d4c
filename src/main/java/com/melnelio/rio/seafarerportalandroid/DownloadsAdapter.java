/*
 * List adapter that shows each download's document name next to a status icon: a tinted tick once
 * the file is downloaded, a plain download icon otherwise. The icon is visible only for entries
 * whose attach flag is "Y", and the list reuses row views.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DownloadsAdapter extends BaseAdapter {
    ImageView imgDocumentType;
    private ArrayList<DownloadsModel> downloadsModel;
    private Context context;

    public DownloadsAdapter(Context context,ArrayList<DownloadsModel> downloadsModel) {
        this.context = context;
        this.downloadsModel = downloadsModel;

    }
    @Override
    public int getCount() {
        return downloadsModel.size();
    }

    @Override
    public Object getItem(int position) {
        return downloadsModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the layout params set on the row's root in its XML
            // are ignored.
            convertView = inflater.inflate(R.layout.downloads_row, null);

        }

        DownloadsModel r = downloadsModel.get(position);
        ImageView imgDownload=(ImageView)convertView.findViewById(R.id.imgDownload);

        // Both branches set the background and the tint because a reused row still carries the
        // icon of the item it showed before; a value of 1 counts as downloaded, and any other
        // value does not.
        if(r.getIsDownloaded() == 1){

            imgDownload.setBackgroundResource(R.drawable.tick);
            imgDownload.setBackgroundTintList(ContextCompat.getColorStateList(context,R.color.color_tertiary));
        }else
            {
                imgDownload.setBackgroundResource(R.drawable.ashdownload);
                imgDownload.setBackgroundTintList(null);

        }
        TextView txtDownloadType= (TextView) convertView.findViewById(R.id.txtDocumentValue);
        txtDownloadType.setText(r.getDocumentName());

        // matches("Y") needs the whole trimmed flag to be exactly Y, so " Y " shows the icon while
        // "YES" or "y" hide it; INVISIBLE keeps the icon's space so the names stay aligned.
        if(r.getIsAttach().trim().matches("Y") )
        {
            imgDownload.setVisibility(View.VISIBLE);
        }
        else
        {
            imgDownload.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}
