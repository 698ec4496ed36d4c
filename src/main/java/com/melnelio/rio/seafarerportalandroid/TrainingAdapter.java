/*
 * Fills a ListView with one training_row view per TrainingModel, showing course, schedule and
 * venue text and a status icon. getView reuses the recycled view when the list passes one in, else
 * inflates a new row, and sets every field again either way so no value carries over from the row
 * the view showed before.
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

public class TrainingAdapter extends BaseAdapter {
    private ArrayList<TrainingModel> trainingModel;
    private Context context;

    public TrainingAdapter(Context context, ArrayList<TrainingModel> trainingModel) {
        this.context = context;
        this.trainingModel = trainingModel;
    }


    public int getCount() {
        return trainingModel.size();
    }

    public Object getItem(int position) {
        return trainingModel.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a training only while the list
        // order does not change.
        return position;
    }

    @SuppressLint("NewApi")
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            vi = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.training_row, null);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        TextView txtCourse = (TextView) vi.findViewById(R.id.txtCourseValue);
        txtCourse.setText(trainingModel.get(position).getCourse());
        ImageView status = (ImageView) vi.findViewById(R.id.imgStatus);
        // Only the code "10107" shows the pending icon with no tint; any other code shows the
        // approved icon tinted with color_tertiary, and a null code throws.
        if (trainingModel.get(position).getCode().equals("10107")) { // pending status id
            status.setBackgroundResource(R.drawable.pending);
            status.setBackgroundTintList(null);
        } else
        {
            status.setBackgroundResource(R.drawable.approved);
            status.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.color_tertiary));
        }

        TextView schedule = (TextView) vi.findViewById(R.id.txtScheduleValue);
        schedule.setText(trainingModel.get(position).getSchedule());

        TextView venue = (TextView) vi.findViewById(R.id.txtVenueValue);
        venue.setText(trainingModel.get(position).getVenue());
        return vi;
    }

    static class ViewHolder {

        ImageView imgObjChat;
    }


}
