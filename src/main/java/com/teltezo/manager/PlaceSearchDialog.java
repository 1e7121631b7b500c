/*
 * Shows a styled dialog where the user types a place and then confirms or cancels; confirming
 * trims the text, passes it to the listener set on the Builder and closes the dialog. The
 * constructor sets the content view and keeps the Builder as its configuration. onCreate then
 * finds the views, wires both buttons to this dialog and applies the style, so the view fields are
 * only usable after onCreate.
 */
package com.teltezo.manager;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

public class PlaceSearchDialog extends  AppCompatDialog implements View.OnClickListener{


    private ImageView headerImage;
    private AppCompatTextView okView;
    private AppCompatTextView cancelView;
    private AppCompatAutoCompleteTextView locationEditText;
    private Builder config;
    private Context context;

    /**
     * Collects the dialog's settings; apart from the listener, nothing here sets its fields, so
     * they keep 0 or null and applyStyle falls back to the app's own strings, colours and header
     * image.
     */
    public static class Builder{
        private OnSearchListener listener;
        private Context context;
        private int imageResId;
        private int cancelColor;
        private int hintColor;
        private int okColor;
        private String hint;
        private String okText;
        private String cancelText;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(OnSearchListener listener) {
            this.listener = listener;
            return this;
        }

        public PlaceSearchDialog build(){
            return new PlaceSearchDialog(this.context , this);
        }
    }


    public PlaceSearchDialog(Context context, Builder builder) {
        super(context,R.style.myDialog);
        setContentView(R.layout.place_search_dialog);
        this.config = builder;
        // The context used for resources comes from the Builder, not from the constructor
        // argument.
        this.context = builder.context;
    }

    /**
     * Each text counts as unset when it is null or empty, and each resource id when it is 0; for
     * example an okColor of 0 gives the mt_red colour.
     */
    private void applyStyle() {
        okView.setText(!TextUtils.isEmpty(config.okText)?config.okText : context.getResources().getString(R.string.ok));
        cancelView.setText(!TextUtils.isEmpty(config.cancelText)?config.cancelText : context.getResources().getString(R.string.cancel));
        locationEditText.setHint(!TextUtils.isEmpty(config.hint)?config.hint
                : context.getResources().getString(R.string.enter_location_hint));
        okView.setTextColor(config.okColor != 0?ContextCompat.getColor(context,config.okColor):ContextCompat.getColor(context,R.color.mt_red));
        cancelView.setTextColor(config.cancelColor !=0 ? ContextCompat.getColor(context,config.cancelColor): ContextCompat.getColor(context,R.color.mt_gray4));
        locationEditText.setHintTextColor(config.hintColor !=0 ? ContextCompat.getColor(context,config.hintColor): ContextCompat.getColor(context,R.color.mt_gray3));
        headerImage.setImageResource(config.imageResId != 0?config.imageResId:R.drawable.place_picker_dialog);
    }

    /**
     * The listener, if any, gets the trimmed text, which may be empty; the dialog closes whether
     * or not a listener is set.
     */
    private void submitSearch() {
        if(config.listener != null) {
            config.listener.onSearch(locationEditText.getText().toString().trim());
        }
        dismiss();
    }

    /**
     * Must run after setContentView, because findViewById searches the layout set in the
     * constructor.
     */
    public void setupViews(){
        locationEditText = (AppCompatAutoCompleteTextView) findViewById(R.id.place_search_dialog_location_ET);
        TextInputLayout til = (TextInputLayout) findViewById(R.id.place_search_dialog_location_TIL);
        cancelView = findViewById(R.id.place_search_dialog_cancel_TV);
        okView     = findViewById(R.id.place_search_dialog_ok_TV);
        headerImage = findViewById(R.id.place_search_dialog_header_image_IV);
        okView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        applyStyle();
    }

    @Override
    public void onClick(View view) {
        // Clicks are told apart by view id since this one handler serves both buttons; cancel
        // closes the dialog without calling the listener.
        if(view.getId() == R.id.place_search_dialog_ok_TV){
            submitSearch();
        }else if(view.getId() == R.id.place_search_dialog_cancel_TV){
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public interface OnSearchListener{
        void onSearch(String address);
    }
}
