/*
 * Shows the form for a new support ticket: subject, message, URL, steps, ad id, language, the date
 * and time the problem arose, and an optional image. Text watchers keep length, emptiness and
 * invalid-character state in fields, and call invalidateOptionsMenu whenever that state may
 * change, so onCreateOptionsMenu can enable Submit only when every check passes. On Submit the
 * fields are merged into one text by buildTicketText and passed to the TicketSubmitListener set
 * through setPresenter. The image path, date and time are restored after recreation through the
 * saved state. setPresenter must be called before onStart, which hands the listener a context.
 */
package com.cylevel.youchat.support.view.TicketCreateView;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.support.model.SupportTicketLanguage;
import com.cylevel.youchat.util.ResourceUtils;
import com.cylevel.youchat.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TicketCreateFragment extends Fragment implements TicketCreateScreen {
    /**
     * Resolved once when the class loads, so App's context must already exist at that point.
     */
    private static final int primaryColor = android.support.v4.content.ContextCompat.getColor(App.getAppContext(), R.color.colorPrimary);
    private static final int errorColor = android.support.v4.content.ContextCompat.getColor(App.getAppContext(), R.color.support_ticket_edit_max_text);

    private ImageView attachImageView;
    ImageView attachRemoveImageView;
    private TextView attachTextView;
    private String imagePath;

    private EditText subjectEditText;
    private EditText messageEditText;
    private EditText urlEditText;
    private EditText stepsEditText;
    private EditText adIdEditText;
    Spinner languageSpinner;
    private TextView timeTextView;
    private TextView dateTextView;

    private DateFormat timeFormat;
    private DateFormat dateFormat;

    private Date selectedDate;
    private Date selectedTime;

    /**
     * Both empty flags start true, so Submit stays disabled until the subject and at least one
     * message field hold text.
     */
    private boolean messageTooLong = false;
    private boolean messageEmpty = true;
    private boolean subjectTooLong = false;
    private boolean subjectEmpty = true;
    private enum InvalidCharacterField {SUBJECT, MESSAGE, URL, STEPS, ADID}
    /**
     * Holds every field that currently contains a rejected character; Submit stays disabled while
     * it is non-empty.
     */
    private Set<InvalidCharacterField> invalidFields = new HashSet<>();
    private TicketSubmitListener submitListener;

    /**
     * Used when restoring state, and needs dateFormat, timeFormat and both text views set up, so
     * it must run after initDateTimePickers.
     */
    private void setDateTime(long date, long time){
        selectedDate = new Date(date);
        selectedTime = new Date(time);

        dateTextView.setText(dateFormat.format(selectedDate));
        timeTextView.setText(timeFormat.format(selectedTime));
    }


    /**
     * Marks or clears this field in invalidFields on each edit and always rebuilds the menu,
     * because the set may have changed.
     */
    private void addInvalidCharacterWatcher(final EditText editText, final InvalidCharacterField editTextField){
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!isTextSafe(s.toString())){
                    editText.setError(getString(R.string.error_invalid_characters));
                    invalidFields.add(editTextField);
                } else {
                    editText.setError(null);
                    invalidFields.remove(editTextField);
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The subject is counted on its own against a limit of 150. The message, URL, steps and ad id
     * fields share one counter with a limit of 1000.
     */
    private void initTextFields(View containerView){
        subjectEditText = (EditText) containerView.findViewById(R.id.subject_edit_text);
        final TextView counter = (TextView) containerView.findViewById(R.id.subject_counter_text);
        counter.setText("0/150");

        subjectEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                counter.setText(length + "/150");
                // Acts only when the flag flips. Typing the 151st character sets it and shows the
                // error color, and deleting back to 150 clears it; edits in between do not rebuild
                // the menu.
                if (length > 150 && !subjectTooLong){
                    subjectTooLong = true;
                    counter.setTextColor(errorColor);
                    getActivity().invalidateOptionsMenu();
                } else if (length <= 150 && subjectTooLong){
                    subjectTooLong = false;
                    counter.setTextColor(primaryColor);
                    getActivity().invalidateOptionsMenu();
                }

                // Emptiness is judged on trimmed text, so a subject of only spaces counts as
                // empty. The early returns skip rebuilding the menu when the state has not
                // changed.
                if (s.toString().trim().length() == 0){
                    if (subjectEmpty){
                        return;
                    }
                    subjectEmpty = true;
                } else {
                    if (!subjectEmpty){
                        return;
                    }
                    subjectEmpty = false;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        addInvalidCharacterWatcher(subjectEditText, InvalidCharacterField.SUBJECT);

        messageEditText = (EditText) containerView.findViewById(R.id.message_edit_text);
        urlEditText = (EditText) containerView.findViewById(R.id.url_edit_text);
        timeTextView = (TextView) containerView.findViewById(R.id.time_textView);
        stepsEditText = (EditText) containerView.findViewById(R.id.steps_edit_text);
        adIdEditText = (EditText) containerView.findViewById(R.id.adId_edit_text);
        final TextView messageCounterTextView = (TextView) containerView.findViewById(R.id.message_counter_text);
        messageCounterTextView.setText("0/1000");

        // One watcher serves all four fields and recomputes the total from every field, whatever
        // changed. For example, 900 + 60 + 50 + 0 = 1010 sets messageTooLong. The counter uses raw
        // lengths, while emptiness uses trimmed lengths.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = messageEditText.getText().length() + urlEditText.getText().length() + stepsEditText.getText().length() + adIdEditText.getText().length();
                int trimmedLength = messageEditText.getText().toString().trim().length() + urlEditText.getText().toString().trim().length() + stepsEditText.getText().toString().trim().length() + adIdEditText.getText().toString().trim().length();
                messageCounterTextView.setText(length + "/1000");
                if (length > 1000 && !messageTooLong){
                    messageTooLong = true;
                    getActivity().invalidateOptionsMenu();
                    messageCounterTextView.setTextColor(errorColor);
                } else if (length <= 1000 && messageTooLong){
                    messageTooLong = false;
                    messageCounterTextView.setTextColor(primaryColor);
                    getActivity().invalidateOptionsMenu();
                }

                if (trimmedLength == 0){
                    if (messageEmpty){
                        return;
                    }
                    messageEmpty = true;
                } else {
                    if (!messageEmpty){
                        return;
                    }
                    messageEmpty = false;
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        messageEditText.addTextChangedListener(watcher);
        addInvalidCharacterWatcher(messageEditText, InvalidCharacterField.MESSAGE);
        urlEditText.addTextChangedListener(watcher);
        addInvalidCharacterWatcher(urlEditText, InvalidCharacterField.URL);
        // A change to the time text reruns the shared check, but the time text is not part of
        // either sum.
        timeTextView.addTextChangedListener(watcher);
        stepsEditText.addTextChangedListener(watcher);
        addInvalidCharacterWatcher(stepsEditText, InvalidCharacterField.STEPS);
        adIdEditText.addTextChangedListener(watcher);
        addInvalidCharacterWatcher(adIdEditText, InvalidCharacterField.ADID);
    }

    /**
     * Removing the image hides both views and clears imagePath, so a later submit carries no
     * attachment.
     */
    private void initAttachViews(View containerView){
        attachImageView = (ImageView) containerView.findViewById(R.id.attach_image_imageView);
        attachRemoveImageView = (ImageView) containerView.findViewById(R.id.attach_image_remove_imageView);
        attachRemoveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachImageView.setImageBitmap(null);
                attachImageView.setVisibility(View.GONE);
                attachRemoveImageView.setVisibility(View.GONE);
                imagePath = null;
            }
        });

        attachTextView = (TextView) containerView.findViewById(R.id.attach_image_textView);
        attachTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });
    }

    /**
     * Glide loads the file asynchronously with a center crop, but the views are made visible at
     * once, before the image arrives.
     */
    private void showAttachedImage(String filePath){
        DrawableTypeRequest<String> gt = Glide.with(TicketCreateFragment.this).load(filePath);
        gt.centerCrop();

        gt.into(new com.bumptech.glide.request.target.SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
            @Override
            public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                    com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                attachImageView.setImageDrawable(resource);
                View scrollView = getView();
                if (scrollView != null) {
                    // Once the image is ready, the root view scrolls down past its height plus the
                    // image height so the new image comes into view.
                    scrollView.scrollTo(0, scrollView.getHeight() + resource.getBounds().height());
                }
            }
        });


        attachTextView.setBackgroundResource(R.color.support_ticket_image_attach_header);
        attachImageView.setVisibility(View.VISIBLE);
        attachRemoveImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Spinner positions follow SupportTicketLanguage.values() order, and onOptionsItemSelected
     * relies on that when it indexes back into the array.
     */
    private void initLanguageSpinner(View containerView){
        languageSpinner = (Spinner) containerView.findViewById(R.id.language_spinner);
        LanguageAdapter languageAdapter = new LanguageAdapter();
        languageSpinner.setAdapter(languageAdapter);
    }

    /**
     * Rejects any surrogate char, which covers characters outside the Basic Multilingual Plane
     * such as most emoji, and any '<' or '>'. For example, "a<b" fails and "ab" passes.
     */
    private boolean isTextSafe(String text){
        for (int i = 0; i < text.length(); i++){
            char c = text.charAt(i);

            if (Character.getType(c) == Character.SURROGATE || c == '<' || c == '>'){
                return false;
            }
        }

        return true;
    }

    /**
     * While one of the multiline fields is touched, its parent is asked not to steal the gesture,
     * so the field can scroll inside the scrolling form; ACTION_UP gives control back. Returning
     * false leaves normal editing untouched.
     */
    private void disableParentInterceptOnTouch(View containerView){
        containerView.findViewById(R.id.message_edit_text).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        containerView.findViewById(R.id.steps_edit_text).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
    }

    /**
     * Date and time both start at the current moment. The date dialog always opens on today rather
     * than the chosen date.
     */
    private void initDateTimePickers(View containerView){
        dateTextView = (TextView) containerView.findViewById(R.id.date_textView);
        dateFormat = DateFormat.getDateInstance(DateFormat.FULL);

        selectedDate = new Date();
        selectedTime = new Date();

        dateTextView.setText(dateFormat.format(selectedDate));
        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();

                // Guards against a click arriving after the fragment has left its activity, since
                // the dialog needs one.
                if (getActivity() == null){
                    return;
                }

                new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar calendar = Calendar.getInstance();
                                // Calendar.getInstance starts at the current moment, so only year,
                                // month and day change and the time of day stays as it was at the
                                // pick.
                                calendar.set(year, monthOfYear, dayOfMonth);

                                selectedDate = calendar.getTime();
                                dateTextView.setText(dateFormat.format(calendar.getTime()));
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                ).show();
            }
        });

        timeTextView = (TextView) containerView.findViewById(R.id.time_textView);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

        timeTextView.setText(timeFormat.format(selectedDate));
        timeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                // The final true opens the picker in 24-hour mode.
                new TimePickerDialog(getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                Calendar calendar = Calendar.getInstance();
                                // Hour and minute are set on today's date, and seconds keep their
                                // current value.
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);

                                selectedTime = calendar.getTime();
                                timeTextView.setText(timeFormat.format(calendar.getTime()));
                            }
                        },
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true
                ).show();
            }
        });
    }

    public static TicketCreateFragment newInstance(){
        TicketCreateFragment fragment= new TicketCreateFragment();

        return fragment;
    }

    /**
     * Appends a labeled line for each non-empty optional field, then a system line, so the result
     * is never empty even when every field is blank.
     */
    private String buildTicketText(){
        String message = messageEditText.getText().toString();

        if (!StringUtils.isEmpty(urlEditText.getText().toString())){
            message += "\nURL: " + urlEditText.getText().toString();
        }

        if (!StringUtils.isEmpty(stepsEditText.getText().toString())){
            message += "\nSteps Taken: " + stepsEditText.getText().toString();
        }

        // The time line is added only when the shown date text differs from how selectedTime
        // formats, or the shown time text differs from how selectedDate formats. The zone suffix
        // comes from selectedDate.
        if (!dateFormat.format(selectedTime).equals(dateTextView.getText().toString()) || !timeFormat.format(selectedDate).equals(timeTextView.getText().toString())){
            // Untouched pickers leave both texts formatted from the two starting timestamps, so no
            // line is added. Choosing another day makes the date text differ from
            // dateFormat(selectedTime), which adds the line.
            SimpleDateFormat timeZonePostFixFormat = new SimpleDateFormat("z");
            message += "\nTime Problem Arose: " + dateTextView.getText().toString() + " " + timeTextView.getText().toString() + " " + timeZonePostFixFormat.format(selectedDate);
        }

        if (!StringUtils.isEmpty(adIdEditText.getText().toString())){
            message += "\nAd Id: " + adIdEditText.getText().toString();
        }

        // Always appended: the device's SDK level and a fixed app label.
        message += "\nSystem: " + "Platform Android " + Build.VERSION.SDK_INT + " YouChat " + "4.74";

        return message;
    }

    /**
     * Opens a single-image album picker with no video and no camera, shown in two columns. The
     * picked path is read in onActivityResult under request code 27.
     */
    private void openImagePicker() {
        com.sangcomz.fishbun.FishBun.with(this)
                .setActionBarColor(ResourceUtils.getColor(getContext(), R.color.colorPrimary), ResourceUtils.getColor(getContext(), R.color.colorPrimaryDark))
                .exceptVideo()
                .setCamera(false)
                .setPickerCount(1)
                .setPickerSpanCount(2)
                .startAlbum();
    }

    /**
     * The date and time setup must come before restoring state, because setDateTime uses the
     * formats and text views it creates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = inflater.inflate(R.layout.fragment_support_ticket_create, container, false);

        initLanguageSpinner(containerView);
        initTextFields(containerView);
        disableParentInterceptOnTouch(containerView);
        initAttachViews(containerView);
        initDateTimePickers(containerView);

        if (savedInstanceState != null) {
            // The image key is written only when a path exists, so imagePath can come back null
            // here.
            imagePath = savedInstanceState.getString("yc.saved.instance.ticket.image");
            long dateMilli = savedInstanceState.getLong("yc.saved.instance.ticket.date");
            long timeMilli = savedInstanceState.getLong("yc.saved.instance.ticket.time");

            if (!StringUtils.isEmpty(imagePath)) {
                showAttachedImage(imagePath);
            }

            setDateTime(dateMilli, timeMilli);
        }

        return containerView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns early when no presenter is set, and in that case super is not called.
        if (submitListener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 27:
                    ArrayList<String> filesPath = data.getStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH);
                    // Only the first path is used, matching the picker's limit of one.
                    if (filesPath.size() > 0){
                        imagePath = filesPath.get(0);
                        showAttachedImage(imagePath);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_ticket_create, menu);
        MenuItem item = menu.findItem(R.id.action_submit);

        // Runs again after every invalidateOptionsMenu, so the enabled state always follows the
        // latest flags.
        boolean valid = !messageTooLong && !messageEmpty && !subjectTooLong && !subjectEmpty && invalidFields.size() <= 0;
        item.setEnabled(valid);
    }

    @Override
    public void setPresenter(TicketSubmitListener listener) {
        this.submitListener = listener;
    }

    @Override
    public void showToast(String text){
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_submit:
                int languageIndex = languageSpinner.getSelectedItemPosition();
                // The spinner position indexes straight into values(), which matches the adapter's
                // order.
                SupportTicketLanguage supportTicketLanguage = SupportTicketLanguage.values()[languageIndex];
                submitListener.submitTicket(subjectEditText.getText().toString().trim(), buildTicketText().trim(), imagePath, supportTicketLanguage);

                // The screen closes right after the hand-off, whether or not the presenter
                // accepted the input.
                if(getActivity() != null) getActivity().finish();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's menu callbacks are never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!StringUtils.isEmpty(imagePath)) {
            outState.putString("yc.saved.instance.ticket.image", imagePath);
        }
        // Date and time are saved as epoch milliseconds and read back in onCreateView.
        outState.putLong("yc.saved.instance.ticket.date", selectedDate.getTime());
        outState.putLong("yc.saved.instance.ticket.time", selectedTime.getTime());

    }

    @Override
    public void onStart() {
        super.onStart();
        // Requires setPresenter to have run already, otherwise submitListener is null here.
        this.submitListener.setContext(getContext());
    }

    /**
     * Lists every SupportTicketLanguage in declaration order, uses each language's resource id as
     * its item id, and reuses row views when possible.
     */
    private static class LanguageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return SupportTicketLanguage.values().length;
        }

        @Override
        public Object getItem(int position) {
            return SupportTicketLanguage.values()[position];
        }

        @Override
        public long getItemId(int position) {
            return SupportTicketLanguage.values()[position].getResId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ticket_create_language, parent, false);
            }

            TextView languageTextView = (TextView) convertView.findViewById(R.id.language_textView);
            languageTextView.setText(SupportTicketLanguage.values()[position].getName());

            return convertView;
        }
    }
}
