/*
 * Shows a DatePickerDialog opened at the date already in the clicked field, or at today when that
 * field is empty or unparsable, and writes the chosen date back into that field. The clicked view
 * is compared by identity with the two fields to choose the limit. The first field gets today as
 * its maximum, and the second gets the first field's date as its minimum.
 */
package helper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker for a pair of date fields (from/to, issue/expiry, bill date/reimbursed on). The
 * clicked field receives the picked date as dd-MMM-yyyy. With restrictDates the first field takes
 * no date after today and the second none before the first field's date.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Must be an EditText, because both onCreateDialog and onDateSet cast it.
     */
    private View clickedView;
    private EditText firstDate;
    private EditText secondDate;
    private boolean restrictDates;

    public DatePickerFragment(Context context, View clickedView, EditText firstDate, EditText secondDate, boolean restrictDates) {
        this(context, clickedView, firstDate, secondDate, restrictDates, "");
    }

    public DatePickerFragment(Context context, View clickedView, EditText firstDate, EditText secondDate, boolean restrictDates, String page) {
        this.clickedView = clickedView;
        this.firstDate = firstDate;
        this.secondDate = secondDate;
        this.restrictDates = restrictDates;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SimpleDateFormat format = new SimpleDateFormat(CommonFunctions.DATE_FORMAT, Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        String current = ((EditText) clickedView).getText().toString();
        if (!current.isEmpty()) {
            try {
                // On a parse failure the calendar stays at today, so the dialog still opens.
                calendar.setTime(format.parse(current));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (restrictDates) {
            if (clickedView == firstDate) {
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            } else if (clickedView == secondDate && !firstDate.getText().toString().isEmpty()) {
                try {
                    dialog.getDatePicker().setMinDate(format.parse(firstDate.getText().toString()).getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // month is zero-based as the DatePicker delivers it, matching Calendar's own fields, so no
        // offset is added. The time of day left from now never reaches the dd-MMM-yyyy text.
        calendar.set(year, month, dayOfMonth);
        EditText field = (EditText) clickedView;
        field.setText(new SimpleDateFormat(CommonFunctions.DATE_FORMAT, Locale.ENGLISH).format(calendar.getTime()));
        // Clears any error an earlier check left on the field once a date has been picked.
        field.setError(null);
    }
}
