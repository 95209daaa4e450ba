/*
 * Builds its arguments through Builder, then reads them in onCreateView to set the title, the
 * bounds and the starting date of a DatePicker. Dates are stored as ISO strings and parsed back
 * with LocalDate.parse. OK reports the picker's date and clear reports a clear, each to its
 * listener if one is set. Both then dismiss the sheet.
 */
package se.synenia.media.reader.screens.archive.datepickerdialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.joda.time.LocalDate;

import se.synenia.media.reader.R;

/**
 * A bottom sheet to pick a date between start and end, or to clear the date. Its dates live in
 * its arguments, so it comes back after recreation; the host sets the listeners again.
 */
public class DatePickerBottomDialog extends BottomSheetDialogFragment {
    /**
     * Argument keys shared by Builder, which writes them, and onCreateView, which reads them.
     */
    private static final String ARG_SELECTED = "selected";
    private static final String ARG_START = "start";
    private static final String ARG_END = "end";
    private static final String ARG_TITLE = "title";

    public interface DatePickListener {
        void onDatePicked(LocalDate date);
    }

    public interface ClearListener {
        void onClear();
    }

    /**
     * Plain fields, not arguments, so they hold nothing after recreation until the host sets them.
     */
    private DatePickListener datePickListener;
    private ClearListener clearListener;

    public void setDatePickListener(DatePickListener listener) {
        datePickListener = listener;
    }

    public void setClearListener(ClearListener listener) {
        clearListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_date_picker, container, false);
        // Throws if the fragment was made without arguments, as happens when Builder is not used.
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.date_picker_title)).setText(args.getInt(ARG_TITLE));
        DatePicker picker = view.findViewById(R.id.date_picker);
        if (args.containsKey(ARG_START)) {
            // toDate() takes the start of that day in the default time zone, given to the picker
            // in epoch milliseconds.
            picker.setMinDate(date(args, ARG_START).toDate().getTime());
        }
        if (args.containsKey(ARG_END)) {
            picker.setMaxDate(date(args, ARG_END).toDate().getTime());
        }
        if (args.containsKey(ARG_SELECTED)) {
            LocalDate selected = date(args, ARG_SELECTED);
            // Joda months run 1–12 and DatePicker months 0–11, so March (3) becomes 2.
            picker.updateDate(selected.getYear(), selected.getMonthOfYear() - 1, selected.getDayOfMonth());
        }
        view.findViewById(R.id.date_picker_ok).setOnClickListener(v -> {
            if (datePickListener != null) {
                // The month goes back from 0-based to 1-based: picker month 2 gives March.
                datePickListener.onDatePicked(new LocalDate(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
            }
            dismiss();
        });
        view.findViewById(R.id.date_picker_clear).setOnClickListener(v -> {
            if (clearListener != null) {
                clearListener.onClear();
            }
            dismiss();
        });
        return view;
    }

    private static LocalDate date(Bundle args, String key) {
        // Parses the yyyy-MM-dd text that LocalDate.toString wrote in Builder.
        return LocalDate.parse(args.getString(key));
    }

    /**
     * Every setter is optional except the title. With no start or end the picker is unbounded on
     * that side, and with no selected date the picker keeps its own default.
     */
    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder setSelectedDate(LocalDate date) {
            args.putString(ARG_SELECTED, date.toString());
            return this;
        }

        public Builder setStart(LocalDate date) {
            args.putString(ARG_START, date.toString());
            return this;
        }

        public Builder setEnd(LocalDate date) {
            args.putString(ARG_END, date.toString());
            return this;
        }

        public Builder setTitleText(@StringRes int title) {
            args.putInt(ARG_TITLE, title);
            return this;
        }

        public DatePickerBottomDialog build() {
            DatePickerBottomDialog dialog = new DatePickerBottomDialog();
            // Kept in the arguments so the dates and title come back when the fragment is
            // recreated.
            dialog.setArguments(args);
            return dialog;
        }
    }
}
