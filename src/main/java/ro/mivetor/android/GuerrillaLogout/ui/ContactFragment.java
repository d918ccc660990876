/*
 * Shows a contact form with email and message fields and posts them to a contact API endpoint.
 * onCreateView inflates the form and a hidden waiting overlay, then setupSend styles the labels
 * and button and installs a click listener. The listener checks the input and the network, dims
 * the form, shows the overlay and queues a Volley POST through the application's shared request
 * queue. The success and error listeners both restore the form and report the outcome through
 * showAlertBox, and the fields are cleared only when the response status is "1".
 */
package ro.mivetor.android.GuerrillaLogout.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ro.mivetor.android.GuerrillaLogout.BaseApplication;
import ro.mivetor.android.GuerrillaLogout.R;
import ro.mivetor.android.GuerrillaLogout.config.AppData;
import ro.mivetor.android.GuerrillaLogout.extensions.CustomJSONPostRequest;
import ro.mivetor.android.GuerrillaLogout.util.LogUtils;
import ro.mivetor.android.GuerrillaLogout.util.NetUtils;
import ro.mivetor.android.GuerrillaLogout.util.UIUtils;

/**
 * Contact Module
 *
 */
public class ContactFragment extends Fragment {
    private final static String TAG = LogUtils.makeLogTag(ContactFragment.class);
    /**
     * Loader Id
     */
    private final static int LoaderID = 6;

    boolean loadingData = false;
    //passed arguments
    Bundle args;
    /**
     * Inner form container found in onCreateView; setupSend and both response listeners search or
     * dim it, so it must be assigned before setupSend runs.
     */
    View view;
    /**
     * Holder for the waiting layout, shown while a send request is in flight and hidden otherwise.
     */
    private View mEmptyView;

    public ContactFragment() {
        Log.d(TAG, "public constructor");
        // Retains this instance across activity recreation, so the fields survive, while view and
        // mEmptyView are reassigned on each onCreateView.
        setRetainInstance(true);
    }

    /**
     * @param sectionNumber
     * @return instance of this fragment
     */
    public static ContactFragment newInstance(int sectionNumber) {
        // Stores the menu position under ARG_MENU_POSITION; onAttach reads it back to tell
        // MainActivity which section is shown.
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        args.putInt("ARG_MENU_POSITION", sectionNumber);
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * Shortcut to main activity attached support actionbar
     *
     * @return ActionBar
     */
    private ActionBar getActionBar() {
        // Casts the host, so this works only while attached to an ActionBarActivity.
        return ((ActionBarActivity) getActivity()).getSupportActionBar();
    }

    /*
        Activity lifecycle callbacks
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
        // Reports the section only when the arguments carry a position; the cast requires the host
        // to be MainActivity and throws otherwise.
        if (getArguments() != null && getArguments().containsKey("ARG_MENU_POSITION")) {
            ((MainActivity) activity).onSectionAttached(
                    getArguments().getInt("ARG_MENU_POSITION"));
        }
        args = getArguments();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "Menu options create");
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items that other fragments may have added, so the bar shows only this section's
        // title; this callback runs because onCreate calls setHasOptionsMenu(true).
        menu.clear();
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(UIUtils.generateSpannableFontTitle(getActivity(), AppData.Menu.Contact));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "Menu options selected ");
        // Returning false leaves every item for the activity or other fragments to handle.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
    }

    /**
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "createview");

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_contact, container, false);
        // The form container must be found here, before setupSend, which looks up its children
        // through this field.
        view = rootView.findViewById(R.id.container);
        mEmptyView = rootView.findViewById(android.R.id.empty);
        // Fills the empty placeholder with the waiting layout and hides it; it becomes visible
        // only during a send.
        inflater.inflate(R.layout.empty_waiting_for_sync, (ViewGroup) mEmptyView, true);
        mEmptyView.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);

        // Any failure while wiring the form is logged and the view is still returned, in which
        // case the button may have no click listener.
        try {
            //setup our send button
            setupSend();
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return rootView;
    }

    /**
     * setup action performed when contact message send is pressed
     */
    private void setupSend() {
        Button btn = (Button) view.findViewById(R.id.btn);
        // The button and both labels use the same bundled font asset, each loaded with its own
        // createFromAsset call.
        btn.setTypeface(Typeface.createFromAsset(this.getActivity().getApplicationContext().getAssets(), "fonts/NeoSans.otf"));

        TextView emailLbl = (TextView) view.findViewById(R.id.email_label);
        TextView msgLbl = (TextView) view.findViewById(R.id.msg_label);

        final EditText emailTxt = (EditText) view.findViewById(R.id.email_txt);
        final EditText msgTxt = (EditText) view.findViewById(R.id.msg_txt);

        emailLbl.setTypeface(Typeface.createFromAsset(this.getActivity().getApplicationContext().getAssets(), "fonts/NeoSans.otf"));
        msgLbl.setTypeface(Typeface.createFromAsset(this.getActivity().getApplicationContext().getAssets(), "fonts/NeoSans.otf"));

        // Captured once, so the listener can check connectivity and reach the request queue
        // without calling getActivity again.
        final BaseApplication app = (BaseApplication) getActivity().getApplication();

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and each stops at its first failure: empty fields, then
                // the shape of the email, then connectivity.
                if (emailTxt.getText().length() == 0 || msgTxt.getText().length() == 0) {
                    showAlertBox("Contact", "Completati toate campurile");
                    return;
                }
                // Only requires an '@' and a '.' somewhere in the text, in any order: "a@b" is
                // rejected because it has no dot, while "x.y@" passes.
                if (emailTxt.getText().toString().indexOf("@") < 0 ||
                        emailTxt.getText().toString().indexOf(".") < 0) {
                    showAlertBox("Contact", "Completati corect adresa de email");
                    return;
                }

                if (!NetUtils.isNetworkConnected(app)) {
                    showAlertBox("Contact", "Nu esti conectat la internet. Trebuie sa te conectezi la internet pentru a putea trimite mesajul.");
                    return;
                }

                // Dims the form to 0.3 and shows the overlay; both listeners undo this in their
                // finally blocks, so the form is restored whatever the outcome.
                ViewHelper.setAlpha(view, 0.3f);
                mEmptyView.setVisibility(View.VISIBLE);

                RequestQueue queue = BaseApplication.getRequestQueue(app);
                // The keys "email" and "mesaj" are the field names that the contact endpoint
                // receives.
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", emailTxt.getText().toString());
                params.put("mesaj", msgTxt.getText().toString());

                String url = AppData.CONSTANTS.API.LINKS.Contact;

                CustomJSONPostRequest jsObjRequest = new CustomJSONPostRequest
                        (Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    Log.d(TAG, "API response: " + response.toString());
                                    // Any parsing or field access failure falls into the catch
                                    // below and is reported as a failed send.
                                    JSONObject json = new JSONObject(response.toString());

                                    //completed correctly
                                    if (json.has("status") && json.getString("status").equalsIgnoreCase("1")) {
                                        // Reached only when "status" equals "1" ignoring case, as
                                        // in {"status":"1"}; a missing field or any other value
                                        // such as "0" takes the else branch, which keeps the typed
                                        // text.
                                        emailTxt.setText("");
                                        msgTxt.setText("");
                                        showAlertBox("Contact", "Mesajul a fost trimis.");
                                    } else {
                                        showAlertBox("Contact", "Mesajul nu poate fi trimis, incearca din nou.");
                                    }
                                } catch (Throwable e) {
                                    Log.d(TAG, "onResponse err:", e);
                                    showAlertBox("Contact", "Mesajul nu poate fi trimis, incearca din nou.");
                                } finally {
                                    // Runs after success, failure and parse errors alike, so a
                                    // response never leaves the form dimmed.
                                    ViewHelper.setAlpha(view, 1);
                                    mEmptyView.setVisibility(View.GONE);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                try {
                                    Log.d(TAG, "onErrorResponse", error);
                                } catch (Throwable ex) {
                                    Log.d(TAG, "onErrorResponse ex", ex);
                                } finally {
                                    // The alert is shown in finally, so a network or server error
                                    // always produces the retry message once the form is restored.
                                    ViewHelper.setAlpha(view, 1);
                                    mEmptyView.setVisibility(View.GONE);
                                    showAlertBox("Contact", "Mesajul nu poate fi trimis, incearca din nou.");
                                }
                            }
                        });
                // The request runs asynchronously: the click handler returns at once and the
                // listeners above run later.
                queue.add(jsObjRequest);
            }
        });

    }

    /**
     * @param title dialog box title
     * @param msg   dialog box message
     */
    private void showAlertBox(String title, String msg) {
        // Every alert in this fragment goes through here, and all callers pass the title
        // "Contact".
        UIUtils.showDialogOk(this.getActivity(), title, msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and the title would not be set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "view created");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
}
