/*
 * Runs a contact form that checks the user's email, comment and terms box, then sends one
 * HTML-style text built from the template to the backend. The click handler reads the fields on
 * the UI thread and posts the text on a background runnable. The result is handed back to the main
 * looper, which shows one of two prebuilt dialogs and hides the spinner. Creating the view also
 * shows the host activity's toolbar and unlocks its drawer, so the host layout must contain both.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bralezo.ecommerce.affiliates.BuildConfig;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.backend.BackEndApi;
import com.bralezo.ecommerce.affiliates.model.UserData;

import java.util.Date;

public class FragmentContact extends Fragment {

    /**
     * String.format fills the nine %s slots in order: form source, user name, email, comment, app
     * label, version code, device text, date and profile text. Lines are split with <br> because
     * the content is HTML-style, not plain text.
     */
    final String template = "Asunto: Mail sent from %s contact form<br><br>Nombre: %s <br>Correo electronico: %s <br>Comentario: %s <br>App: %s <br>GameVersion: %s <br>Device: %s <br>DateTime: %s <br><br>Profile: <br>%s";

    /**
     * These four fields are bound in onCreateView and read later by the click handler and
     * AllDataIsCorrect, so both need the view to have been created first.
     */
    TextView nameView;
    TextView emailView;
    TextView messageView;
    RadioButton radioButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_contact, container, false);

        // findViewById on the activity returns null if its layout lacks toolbar2 or drawer_layout,
        // and the calls here would then throw.
        getActivity().findViewById(R.id.toolbar2).setVisibility(View.VISIBLE);
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        TextView contactTermsTextView = (TextView) view.findViewById(R.id.contact_terms_text);
        // LinkMovementMethod makes links inside the terms text respond to taps.
        contactTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The spinner starts hidden, is shown while a send is running and is hidden again once the
        // result has been handled.
        view.findViewById(R.id.contact_spinner).setVisibility(View.INVISIBLE);

        nameView = (TextView) view.findViewById(R.id.contact_name);
        emailView = (TextView) view.findViewById(R.id.contact_email);
        messageView = (TextView) view.findViewById(R.id.contact_message);
        radioButton = (RadioButton) view.findViewById(R.id.contact_terms_radio);
        Button acceptButton = (Button) view.findViewById(R.id.contact_accept_button);

        // Each builder is made once per view and reused, and every show() builds a new dialog from
        // it. The positive button only closes the dialog.
        final AlertDialog.Builder successBuilder = new AlertDialog.Builder(getActivity());
        successBuilder.setTitle(R.string.contact_success_title);
        successBuilder.setMessage(R.string.contact_success_message);
        successBuilder.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }});

        final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
        errorBuilder.setTitle(R.string.contact_error_title);
        errorBuilder.setMessage(R.string.contact_error_message);
        errorBuilder.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }});

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On failure AllDataIsCorrect has already shown a toast, so the click does nothing
                // more.
                if(AllDataIsCorrect()){
                    final String name = nameView.getText().toString();
                    final String email = emailView.getText().toString();
                    // Newlines become <br> so that the comment keeps its line breaks inside the
                    // HTML-style template.
                    final String message = messageView.getText().toString().replace("\n", "<br>");

                    view.findViewById(R.id.contact_spinner).setVisibility(View.VISIBLE);

                    // The email is stored in the shared profile before the request is made, so it
                    // is kept whatever the send result turns out to be.
                    UserData.Instance().getProfile().setProperty("mail", emailView.getText().toString());

                    // AsyncTask.execute(Runnable) runs this on AsyncTask's default serial
                    // executor, which keeps the network call off the UI thread.
                    AsyncTask.execute(new Runnable() {
                        // The background run writes this field before posting the main-thread
                        // runnable that reads it, so the read sees the final value.
                        boolean success = false;
                        @Override
                        public void run() {

                            String androidId = Settings.Secure.getString(UserData.Instance().GetUserContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                            // The arguments follow the template order. The app label is the
                            // upper-cased app name and the version is BuildConfig.VERSION_CODE. The
                            // device slot is brand, model and Android ID joined by spaces.
                            String content = String.format(template, "memoriaAgil", name, email, message, "memoriaAgil".toUpperCase(),
                                    Integer.toString(BuildConfig.VERSION_CODE), Build.BRAND + " " + Build.MODEL + " " + androidId,
                                    new Date().toString(), UserData.Instance().getProfile().getUserProfileString());

                            // Only a true return marks success. A false return leaves success
                            // false, so the error dialog is shown.
                            if(BackEndApi.PostContactForm(content)) {
                                success = true;
                            }

                            //Back to gui thread
                            Handler handler = new Handler(Looper.getMainLooper());
                            // Dialogs and view changes must happen on the main thread, so the
                            // result is posted to the main looper.
                            handler.post(new Runnable() {
                                public void run() {

                                    // The screen may be gone by the time the answer arrives.
                                    if (!isAdded()) {
                                        return;
                                    }

                                    if(success){
                                        successBuilder.show();
                                    }else{
                                        errorBuilder.show();
                                    }

                                    // This runs for both outcomes. It uses the view captured in
                                    // onCreateView, so the spinner always returns to hidden.
                                    view.findViewById(R.id.contact_spinner).setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });
                }
            }
        });

        return view;
    }

    /**
     * Checks run in a fixed order and the first failure sets the toast text: a non-empty but
     * malformed email, then an empty email or comment, then an unchecked terms box. The name is
     * never checked. For example, an empty email with an empty comment gives the missing-data
     * message. The email is lower-cased only for this check, and the text that is sent keeps its
     * typed case.
     */
    private boolean AllDataIsCorrect(){
        boolean dataIsCorrect = true;
        String msg = "";
        String mailValue = emailView.getText().toString().toLowerCase();

        if(!mailValue.isEmpty() && !Utils.CheckEmail(mailValue)){
            dataIsCorrect = false;
            msg = getString(R.string.profile_mail_incorrect);
        }else if(mailValue.isEmpty() || messageView.getText().toString().isEmpty() ){
            dataIsCorrect = false;
            msg = getString(R.string.profile_missing_data);
        }else if(!radioButton.isChecked()){
            dataIsCorrect = false;
            msg = getString(R.string.profile_terms_not_accepted);
        }
        if(!dataIsCorrect) {
            Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
            toast.show();
        }
        return dataIsCorrect;
    }
}
