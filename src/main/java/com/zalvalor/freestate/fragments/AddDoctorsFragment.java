/*
 * Shows the healthcare providers the server returns for the current patient, minus those already
 * in the patient's hcpsArray, and lets the user narrow them by specialty and language.
 * onCreateView wires the header and the two filter dialogs, starts the asynchronous getAllHCPS
 * request, and fills the list right away from the cached allHcps in dataSingleton. When the
 * response arrives, the cache and dataArray are rebuilt and setHCPS rebinds the list. The
 * specialty and language ids are shared state, read by the request and by the client-side language
 * filter. Tapping a row either stores it as the new primary provider and opens EditDoctorFragment,
 * or asks for confirmation and posts it to the patient's provider list.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.HCPModel;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDoctorsFragment extends Fragment {
    View _view;
    MainActivity parent;

    /**
     * The name fields only feed the on-screen filter labels. The id fields drive the request and
     * the language filter, and an empty id means that filter is off.
     */
    String specialty = "";
    String specialtyId = "";
    String language = "";
    String languageId = "";


    /**
     * dataArray holds the rows on screen and is the list the adapter and the click listener both
     * index. dataArrayCopy is the language-filtered list that setHCPS swaps in for it.
     */
    ArrayList<JSONObject> dataArray = new ArrayList<JSONObject>();
    ArrayList<JSONObject> dataArrayCopy = new ArrayList<JSONObject>();

    Adapter adapter;

    /**
     * Chooses what a row tap does: pick a replacement primary provider, or add another provider
     * after confirmation.
     */
    boolean isEditingPrimary = false;

    /**
     * With this constructor the fragment has no arguments, so isEditingPrimary stays false.
     */
    public AddDoctorsFragment() {
    }

    public AddDoctorsFragment(boolean isEditingPrimary) {
        this.isEditingPrimary = isEditingPrimary;
        // Kept in the arguments too, so a fragment recreated by the system still knows it.
        Bundle args = new Bundle();
        args.putBoolean("isEditingPrimary", isEditingPrimary);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the flag back from the arguments, because a fragment the system recreates goes
        // through the no-argument constructor.
        if (getArguments() != null) {
            isEditingPrimary = getArguments().getBoolean("isEditingPrimary");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this._view = inflater.inflate(R.layout.fragment_add_doctors, container, false);
        // The fragment only works inside MainActivity; any other host fails this cast.
        parent = (MainActivity) getActivity();


        // The shared header layout is switched to back-button mode: menu, account and title are
        // hidden.
        this._view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        this._view.findViewById(R.id.account).setVisibility(View.GONE);
        this._view.findViewById(R.id.nav_text).setVisibility(View.GONE);
        this._view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);

        this._view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });


        this._view.findViewById(R.id.specialty).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a Specialty");

                // Index 0 of the dialog list is the "All" entry, so dialog position which maps to
                // specialties[which - 1]; for example, which = 3 reads specialties entry 2.
                ArrayList<String> data = new ArrayList<String>();
                data.add("All Specialties");

                for (int i = 0; i < dataSingleton.getInstance().specialties.length(); i++) {

                    try {
                        data.add(dataSingleton.getInstance().specialties.getJSONObject(i).getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }


                builder.setItems(data.toArray(new String[data.size()]), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) {
                            specialty = "Specialty"; // 0 index is All Specialties, so clear the filter
                            specialtyId = "";
                        } else {
                            try {
                                // If "id" is missing, specialty has already changed but
                                // specialtyId keeps its previous value, so the label and the
                                // request filter can disagree.
                                specialty = dataSingleton.getInstance().specialties.getJSONObject(which - 1).getString("name");
                                specialtyId = dataSingleton.getInstance().specialties.getJSONObject(which - 1).getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        ((TextView) _view.findViewById(R.id.specialtyfield)).setText(specialty);

                        // Fetches again so the server applies the new specialty; no client-side
                        // specialty filter exists.
                        getAllHCPS();

                    }

                });
                builder.setNegativeButton("Cancel", null);
                AlertDialog dialog = builder.create();

                dialog.show();

                // The buttons are fetched only after show(), since an AlertDialog creates its
                // buttons when it is shown.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));

            }
        });


        // Same flow as the specialty picker, against dataSingleton.languages and the language
        // fields.
        this._view.findViewById(R.id.language).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Choose a Language");

                ArrayList<String> data = new ArrayList<String>();
                data.add("All Languages");

                for (int i = 0; i < dataSingleton.getInstance().languages.length(); i++) {

                    try {
                        data.add(dataSingleton.getInstance().languages.getJSONObject(i).getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }


                builder.setItems(data.toArray(new String[data.size()]), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) {
                            language = "Language"; // 0 index is All Languages, so clear the filter
                            languageId = "";
                        } else {
                            try {
                                language = dataSingleton.getInstance().languages.getJSONObject(which - 1).getString("name");
                                languageId = dataSingleton.getInstance().languages.getJSONObject(which - 1).getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        ((TextView) _view.findViewById(R.id.languagefield)).setText(language);

                        // The server receives the language id, and setHCPS also filters by it on
                        // the client.
                        getAllHCPS();

                    }

                });
                builder.setNegativeButton("Cancel", null);
                AlertDialog dialog = builder.create();

                dialog.show();

                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));

            }
        });


        // The request finishes later; until then the loop below shows whatever allHcps the last
        // response left in the cache.
        getAllHCPS();

        // With no cache the list stays empty until the response arrives.
        if (dataSingleton.getInstance().allHcps != null && dataSingleton.getInstance().allHcps.length() > 0) {

            for (int i = 0; i < dataSingleton.getInstance().allHcps.length(); i++) {


                try {
                    String id = dataSingleton.getInstance().allHcps.getJSONObject(i).getString("id");
                    boolean alreadyAdded = false;
                    // Drops any provider whose id matches one the patient already has, comparing
                    // case-insensitively. Each row scans the whole hcpsArray.
                    for (HCPModel model : dataSingleton.getInstance().hcpsArray) {
                        if (model.id.equalsIgnoreCase(id)) {
                            alreadyAdded = true;
                        }
                    }
                    if (!alreadyAdded) {
                        dataArray.add(dataSingleton.getInstance().allHcps.getJSONObject(i));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            setHCPS();

        }

        return _view;
    }

    /**
     * Builds the query by appending each non-empty filter. For example, languageId "4" and
     * specialtyId "7" give hcp?hcp=<patient id>&language=4&specialty=7. The RequestParams object
     * stays empty.
     */
    private void getAllHCPS() {

        RequestParams parameters = new RequestParams();
        String url = "hcp?hcp=" + dataSingleton.getInstance().currentPatient.getId();
        if (!languageId.isEmpty()) {
            url += "&language=" + languageId;

        }

        if (!specialtyId.isEmpty()) {
            url += "&specialty=" + specialtyId;
        }

        ARHTTPClient.get(url, parameters, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String status = "";
                JSONArray jsonArray = null;

                Log.w("rsp", response.toString());

                try {
                    // A missing "result" leaves status empty, so the response is ignored just like
                    // a non-success one.
                    status = response.getString("result");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                TinyDB tinydb = new TinyDB(parent);
                if (status.equalsIgnoreCase("success")) {
                    try {
                        jsonArray = response.getJSONObject("data").getJSONArray("hcp");

                        // The cache now holds this filtered result, so a later instance's
                        // immediate fill in onCreateView can show it until its own unfiltered
                        // response arrives.
                        dataSingleton.getInstance().allHcps = jsonArray;
                        // Cleared first so that rows from an earlier response or filter do not
                        // pile up.
                        dataArray.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            String id = jsonArray.getJSONObject(i).getString("id");
                            boolean alreadyAdded = false;
                            for (HCPModel model : dataSingleton.getInstance().hcpsArray) {
                                if (model.id.equalsIgnoreCase(id)) {
                                    alreadyAdded = true;
                                }
                            }
                            if (!alreadyAdded) {
                                dataArray.add(jsonArray.getJSONObject(i));

                            }
                        }

                        // Rebinds the list with the new rows; setHCPS then applies the language
                        // filter.
                        setHCPS();
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }
            }

            // A failed request leaves the current list as it is and shows no message.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Keeps only rows whose "languages" array has an entry equal, ignoring case, to languageId.
     * Rows with no "languages" array throw before being added, so they are dropped. For example,
     * with languageId "2", a row with ["1","2"] is kept and one with ["3"] is dropped. It then
     * builds a new adapter.
     */
    private void setHCPS() {
        if (!languageId.isEmpty()) {
            dataArrayCopy = new ArrayList<>();
            for (JSONObject obj : dataArray) {
                try {
                    JSONArray languagesArray = obj.getJSONArray("languages");

                    for (int i = 0; i < languagesArray.length(); i++) {

                        if (languagesArray.getString(i).equalsIgnoreCase(languageId)) {
                            dataArrayCopy.add(obj);
                            break;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // dataArray is replaced rather than changed in place, so the adapter and the tap
            // handler below see the same filtered list.
            dataArray = dataArrayCopy;

        }
        ListView listView = (ListView) _view.findViewById(R.id.listView);
        // The adapter wraps the dataArray reference itself, which is why dataArray.get(position)
        // in the listener returns the row that was tapped.
        adapter = new Adapter(parent, R.layout.list_doctors_item, dataArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                if (isEditingPrimary) {

                    // The choice is handed over through the singleton rather than through
                    // arguments; EditDoctorFragment is expected to read newPrimaryHCP.
                    dataSingleton.getInstance().newPrimaryHCP = dataArray.get(position);

                    parent.replaceFragmentAddBackstack(new EditDoctorFragment());
                } else {
                    addDoctor(dataArray.get(position));

                }
            }
        });
    }

    /**
     * Binds each provider JSON object to a two-line row: the name, and the comma-joined names of
     * its specialties.
     */
    public class Adapter extends ArrayAdapter<JSONObject> {

        ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance

        Context context;
        int LayoutResourceId;
        ArrayList<JSONObject> data = null;

        public Adapter(Context context, int resource, ArrayList<JSONObject> objects) {

            super(context, resource, objects);

            this.context = context;
            this.LayoutResourceId = resource;
            this.data = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject row = data.get(position);
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.list_doctors_item, parent, false);

            // Rows alternate colours: even positions (0, 2, …) are white and odd ones light grey.
            if (position % 2 != 0) {

                convertView.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));
            } else {
                convertView.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));

            }

            TextView field1 = (TextView) convertView.findViewById(R.id.field1);
            TextView field2 = (TextView) convertView.findViewById(R.id.field2);

            String specialtiesText = "";

            try {
                field1.setText("Dr. " + row.getString("name"));

                JSONArray jsonArraySpecialties = row.getJSONArray("specialties");
                List<String> specialtyNames = new ArrayList<String>();
                for (int i = 0; i < jsonArraySpecialties.length(); i++) {

                    // "specialties" holds ids, which are resolved to display names through the
                    // singleton. Ids that resolve to an empty name are skipped, so ids resolving
                    // to "X" and "" give "X" with no stray comma.
                    String specialtyId = jsonArraySpecialties.getString(i);
                    String specialtyName = dataSingleton.getInstance().getSpecialtyName(specialtyId);
                    if (!specialtyName.isEmpty()) {
                        specialtyNames.add(specialtyName);
                    }

                }

                // specialtiesText is assigned only after every id has resolved. If the JSON is
                // malformed, the second line stays empty even when the name was set.
                specialtiesText = TextUtils.join(", ", specialtyNames);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            field2.setText(specialtiesText);

            return convertView;
        }

    }


    /**
     * Shows a full-width yes/no dialog, and only the yes button goes on to the server call.
     */
    private void addDoctor(final JSONObject object) {

        final Dialog dialog = new Dialog(parent);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog2);

        TextView text = (TextView) dialog.findViewById(R.id.txt_dia);
        text.setText("ARE YOU SURE YOU WANT TO ADD THIS DOCTOR?");

        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        btn_no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btn_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is closed before the request starts, so the progress indicator shown
                // next is not covered by it.
                dialog.dismiss();

                addDoctorConfirm(object);


            }
        });

        // The layout params start as a copy of the window's current attributes, so only the width
        // (match parent) and height (wrap content) change. They are applied after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Posts {"hcp_id": id} to patient/<patient id>/hcp. If the row has no "id", the post goes
     * ahead with an empty string.
     */
    private void addDoctorConfirm(JSONObject object) {

        String id = "";
        try {
            id = object.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject params = new JSONObject();

        try {
            params.put("hcp_id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every callback below hides this indicator again, on both success and failure.
        parent.showIndicator();

        ARHTTPClient.post("patient/" + dataSingleton.getInstance().currentPatient.getId() + "/hcp", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB tinydb = new TinyDB(parent);
                Log.w("rsp", response.toString());

                String status = "";
                try {
                    status = response.getString("result");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                parent.hideIndicator();
                if (status.equalsIgnoreCase("success")) {

                    // After a successful add, the screen returns to the previous fragment.
                    parent.getSupportFragmentManager().popBackStack();

                } else {
                    parent.simpleDialog("Please try again later");

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
                Global application = (Global) parent.getApplication();

                // A JSON error body is turned into a message by Global.getErrorString.
                parent.simpleDialog(Global.getErrorString(errorResponse));

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }
        });
    }

}
