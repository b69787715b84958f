/*
 * Edits the shared user profile: name, email, birth year picked from a dialog, gender chosen by
 * tapping one of two layouts, and two terms boxes. SetupUI fills the fields from UserProfile and
 * wires the controls. OK runs AllDataIsCorrect, then SaveProfile writes every field back, posts
 * the profile and a lead, and pops the back stack. Skip pops without saving. Touching any view
 * that is not a text field hides the soft keyboard.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.backend.LeadUtil;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserProfile;

import java.util.Calendar;

public class FragmentProfile extends Fragment{

    EditText name;
    EditText mail;
    TextView birthyear;
    LinearLayout man;
    LinearLayout woman;
    RadioButton radioContact;
    RadioButton radioCommercial;
    LinearLayout birthyearLayout;
    /**
     * Holds the current gender choice, set from the profile in SetupUI and changed by the two tap
     * handlers.
     */
    String gender = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The OK and skip buttons may be missing from this layout, which is why SetupUI
        // null-checks them.
        final View view = inflater.inflate(R.layout.fragment_profile_tulibro, container, false);

        getActivity().findViewById(R.id.toolbar2).setVisibility(View.VISIBLE);
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        name = (EditText) view.findViewById(R.id.profile_name);
        Utils.ApplyLetterOnlyFilter(name);
        mail = (EditText)view.findViewById(R.id.profile_mail);
        birthyear = (TextView) view.findViewById(R.id.profile_birthyear);
        birthyearLayout = (LinearLayout) view.findViewById(R.id.profile_birthyearContainer);
        man = (LinearLayout) view.findViewById(R.id.profile_man);
        woman = (LinearLayout) view.findViewById(R.id.profile_woman);
        radioContact = (RadioButton) view.findViewById(R.id.contact_terms_radio);
        radioCommercial = (RadioButton) view.findViewById(R.id.comercial_terms_radio);

        TextView contactTermsTextView = (TextView) view.findViewById(R.id.contact_terms_text);
        contactTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        birthyearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetUpPickerDialog();
            }
        });

        // SetupUI uses the fields bound above, so it has to come after them.
        SetupUI(view, getActivity());

        return view;
    }

    private void SetupUI(View view, Activity activity){
        // The whole view tree is walked first. Touch listeners and click listeners are separate,
        // so the click handlers added below still work.
        SetUpUIToHideSoftKeyboard(view, activity);

        UserProfile userProfile = UserData.Instance().getProfile();
        // getProperty is treated as returning non-null here, and an empty string means the value
        // has not been set.
        gender = userProfile.getProperty("gender");

        // Both highlights are cleared first, and the block below then marks exactly one of them.
        man.setBackground(null);
        woman.setBackground(null);

        man.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                man.setBackground(getResources().getDrawable(R.drawable.rounded_square));
                woman.setBackground(null);

                gender = "male";
            }
        });

        woman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                woman.setBackground(getResources().getDrawable(R.drawable.rounded_square));
                man.setBackground(null);

                gender = "female";
            }
        });

        // Any stored value other than "male" highlights the woman option. An empty value defaults
        // to male, so gender is never empty after this block.
        if(!gender.isEmpty()){
            if (gender.equals("male")) {
                man.setBackground(getResources().getDrawable(R.drawable.rounded_square));
            } else {
                woman.setBackground(getResources().getDrawable(R.drawable.rounded_square));
            }
        }else{
            gender = "male";
            man.setBackground(getResources().getDrawable(R.drawable.rounded_square));
        }

        String sname = userProfile.getProperty("name");
        // Only non-empty stored values are copied in, so fields with no saved value keep their
        // layout hints.
        if(!sname.isEmpty()){ name.setText(sname); }

        String smail = userProfile.getProperty("mail");
        if(!smail.isEmpty()){ mail.setText(smail); }
        String year = userProfile.getProperty("birth_year");
        if(!year.isEmpty()){ birthyear.setText(year); }

        View button_ok = view.findViewById(R.id.profile_button_ok);
        if(button_ok != null){
            button_ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // On failure a toast has already been shown and the screen stays open. On
                    // success the profile is saved before the fragment is popped.
                    if(AllDataIsCorrect()){
                        SaveProfile();
                        RemoveFragmentFromStack();
                    }
                }
            });
        }

        View button_skip = view.findViewById(R.id.profile_button_skip);
        if(button_skip != null){
            button_skip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    RemoveFragmentFromStack();
                    Analytics.ClickSkipProfile();
                }
            });
        }

        // The boxes are only ever set to checked here, never cleared, so an unchecked layout
        // default stays as it is.
        if(userProfile.AcceptedContactConditions()){ radioContact.setChecked(true); }
        if(userProfile.AcceptedCommercialConditions()){ radioCommercial.setChecked(true); }


    }

    /**
     * For a current year Y, the picker spans Y-100 to Y and starts at Y-18. Only OK writes the
     * chosen value into the birth-year text.
     */
    private void SetUpPickerDialog(){
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        final NumberPicker numberPicker = new NumberPicker(getActivity());
        numberPicker.setMinValue(currentYear-100);
        numberPicker.setMaxValue(currentYear);
        numberPicker.setValue(currentYear-18);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(numberPicker);
        builder.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                birthyear.setText(""+numberPicker.getValue());
            }});

        builder.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }});

        builder.create().show();
    }

    /**
     * Only fields that are not GONE are checked, in this order: email empty or malformed, then a
     * missing name, gender or birth year, then each terms box. The first failure sets the toast.
     * Because && binds tighter than ||, each missing-data clause pairs a visibility test with its
     * own emptiness test.
     */
    private boolean AllDataIsCorrect(){
        boolean dataIsCorrect = true;
        String msg = "";
        // The email is lower-cased only for the check, and SaveProfile stores the text as typed.
        String mailValue = mail.getText().toString().toLowerCase();

        if(mail.getVisibility() != View.GONE && (  mailValue.isEmpty() || !Utils.CheckEmail(mailValue))){
            dataIsCorrect = false;
            msg = getString(R.string.profile_mail_incorrect);
        }else if(name.getVisibility() != View.GONE && name.getText().toString().isEmpty() ||
                 man.getVisibility() != View.GONE && woman.getVisibility() != View.GONE && gender.isEmpty() ||
                 birthyear.getVisibility() != View.GONE && birthyear.getText().toString().isEmpty() ){
            dataIsCorrect = false;
            msg = getString(R.string.profile_missing_data);
        }else if(radioContact.getVisibility() != View.GONE && !radioContact.isChecked()){
            dataIsCorrect = false;
            msg = getString(R.string.profile_terms_not_accepted);
        }else if(radioCommercial.getVisibility() != View.GONE && !radioCommercial.isChecked()){
            dataIsCorrect = false;
            msg = getString(R.string.profile_terms_not_accepted);
        }

        if(!dataIsCorrect) {
            Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
            toast.show();
        }
        return dataIsCorrect;
    }

    /**
     * Every field is written whatever its visibility. The "posted" flag is read before
     * PostUserProfile runs, and the lead is posted to the leadUrl config option.
     */
    private void SaveProfile(){
        UserProfile userProfile = UserData.Instance().getProfile();
        userProfile.setProperty("name", name.getText().toString());
        userProfile.setProperty("gender", gender);
        userProfile.setProperty("mail", mail.getText().toString());
        userProfile.setProperty("birth_year", birthyear.getText().toString());
        userProfile.setProperty("conditions", radioContact.isChecked());
        userProfile.setProperty("comercial_conditions", radioCommercial.isChecked());

        if(!userProfile.getBoolProperty("posted")){
            Analytics.EmailConfirmed();
        }

        userProfile.PostUserProfile();

        LeadUtil.PostLead(getActivity(), UserData.Instance().GetConfigOptionString("leadUrl"));
    }

    private void RemoveFragmentFromStack(){
        // This pops the back stack of the manager that holds this fragment, not the activity's
        // support manager used by the other fragments.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack();

    }

    private void SetUpUIToHideSoftKeyboard(View view, final Activity activity) {
        // Text fields are skipped so that tapping them keeps the keyboard. Returning false leaves
        // the touch unconsumed, so buttons and layouts still receive their clicks.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.HideSoftKeyboard(activity);
                    return false;
                }

            });
        }
        // This recurses through every child. A ViewGroup gets its own touch listener and also
        // passes the walk down to its children.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                SetUpUIToHideSoftKeyboard(innerView, activity);
            }
        }
    }
}
