/*
 * This fragment lets the user pick a receiving HCP from a searchable list loaded from the server,
 * then send part of a video session to that HCP with a note. onCreateView wires the form and loads
 * the full HCP list at once. The picker dialog and getHcps share the same `hcps` list and
 * `adapter`, so a search made inside the open dialog refreshes its rows in place. Picking a row
 * stores the receiver's id and name. Submit turns the minute and second fields into seconds,
 * checks the required fields in order and posts the share. The host must be MainActivity, which
 * supplies the progress indicator, message dialogs and navigation.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareVideoFragment extends Fragment {

    /**
     * Null until the picker dialog is first opened, which is why getHcps checks it before
     * notifying. Each opening of the dialog replaces it.
     */
    Adapter adapter;
    /**
     * Set by casting the host activity in onCreateView, so hosting this fragment in any other
     * activity throws ClassCastException there. Every click handler and server callback goes
     * through it.
     */
    MainActivity parent;
    View view;
    AppCompatTextView tvHCP;
    AppCompatEditText tvMessage, edtStartMin, edtStartSec, edtEndMin, edtEndSec;
    /**
     * This same list instance is handed to every Adapter. getHcps clears and refills it in place,
     * so notifyDataSetChanged alone shows new results.
     */
    ArrayList<JSONObject> hcps = new ArrayList<JSONObject>();
    /**
     * hcpId and hcpName are set only when a row is picked in the dialog. hcpId is posted as
     * receiver_hcp_id, and hcpName appears in the success message.
     */
    String hcpId, hcpName, videoID;
    /**
     * Both times are in seconds and are computed on each submit from the minute and second fields.
     */
    int startTime = 0;
    int endTime = 0;

    /**
     * Used when the system recreates the fragment. videoID then comes back from the arguments in
     * onCreate.
     */
    public ShareVideoFragment() {

    }

    /**
     * videoID is sent as video_session_id when the share is posted. It is set through this
     * constructor, and kept in the arguments for a fragment the system recreates.
     */
    public ShareVideoFragment(String videoID) {
        this.videoID = videoID;
        Bundle args = new Bundle();
        args.putString("videoID", videoID);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the arguments here covers both the videoID constructor and a system recreation
        // that only kept the Bundle.
        if (getArguments() != null) {
            videoID = getArguments().getString("videoID");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_share_video, container, false);
        parent = (MainActivity) getActivity();
        tvHCP = (AppCompatTextView) view.findViewById(R.id.tvHCP);
        tvMessage = (AppCompatEditText) view.findViewById(R.id.tvMessage);
        edtStartMin = (AppCompatEditText) view.findViewById(R.id.edtStartMin);
        edtStartSec = (AppCompatEditText) view.findViewById(R.id.edtStartSec);
        edtEndMin = (AppCompatEditText) view.findViewById(R.id.edtEndMin);
        edtEndSec = (AppCompatEditText) view.findViewById(R.id.edtEndSec);

        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        // The text of this field is set only by a pick in the dialog. Submit checks that text to
        // decide whether an HCP was chosen.
        view.findViewById(R.id.tvHCP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHCPDialog();
            }
        });

        view.findViewById(R.id.imgInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.simpleDialog(getString(R.string.info_share_video));
            }
        });

        view.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The times are worked out before the fields are validated. For example, start 2
                // min and 15 sec gives 2*60 = 120, then 120 + 15 = 135 seconds.
                if (!TextUtils.isEmpty(edtStartMin.getText().toString())) {
                    startTime = Integer.parseInt(edtStartMin.getText().toString().trim());
                    startTime = startTime * 60;
                }

                if (!TextUtils.isEmpty(edtStartSec.getText().toString()))
                    startTime = startTime + Integer.parseInt(edtStartSec.getText().toString().trim());

                if (!TextUtils.isEmpty(edtEndMin.getText().toString())) {
                    endTime = Integer.parseInt(edtEndMin.getText().toString().trim());
                    endTime = endTime * 60;
                }

                if (!TextUtils.isEmpty(edtEndSec.getText().toString()))
                    endTime = endTime + Integer.parseInt(edtEndSec.getText().toString().trim());


                // The checks run top to bottom, and the first empty field shows its message and
                // stops. shareVideoToHCP runs only when the HCP, all four time fields and the note
                // are all non-empty.
                if (TextUtils.isEmpty(tvHCP.getText().toString())) {
                    parent.simpleDialog("Please select HCP");
                } else if (TextUtils.isEmpty(edtStartMin.getText().toString())) {
                    parent.simpleDialog("Please enter start time");
                } else if (TextUtils.isEmpty(edtStartSec.getText().toString())) {
                    parent.simpleDialog("Please enter start secound");
                } else if (TextUtils.isEmpty(edtEndMin.getText().toString())) {
                    parent.simpleDialog("Please enter end time");
                } else if (TextUtils.isEmpty(edtEndSec.getText().toString())) {
                    parent.simpleDialog("Please enter end secound");
                } else if (TextUtils.isEmpty(tvMessage.getText().toString())) {
                    parent.simpleDialog("Please enter note");
                } else {
                    shareVideoToHCP();
                }
            }
        });

        // Fetching the full list with an empty search here means the dialog usually already has
        // rows when it is first opened.
        getHcps("");
        return view;
    }

    private void showHCPDialog() {
        // A new dialog is built on each tap. requestFeature must run before setContentView,
        // because Android rejects window features requested after content is added.
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.activity_select_hcp);

        View lyttop = dialog.findViewById(R.id.lytTop);
        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.list_dialog_share_video_select_hcp, listView, false);
        // The header holds the search field and the close button. Adding it with isSelectable
        // false keeps it from acting as a pickable row.
        listView.addHeaderView(header, null, false);
        final EditText editText = (EditText) header.findViewById(R.id.searchfield);
        Button btnSearch = (Button) header.findViewById(R.id.btnSearch);
        ImageView closemenu = (ImageView) header.findViewById(R.id.close);

        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent_1);
        lyttop.setBackgroundResource(R.color.transparent_2);

        // The new adapter wraps the shared `hcps` list, so rows already fetched show at once, and
        // later getHcps results update this dialog.
        adapter = new Adapter(getActivity(),R.layout.list_selecthcp_item, hcps);
        listView.setAdapter(adapter);

        closemenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A whitespace-only entry is not empty, but trimming it gives "". It therefore
                // sends the same empty search as a blank field and returns the full list.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    getHcps("");
                } else {
                    getHcps(editText.getText().toString().trim());
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header view, so shift by one
                JSONObject lcHCP = adapter.getItem(position-1);
                try {
                    // If "id" or "name" is missing, the JSONException skips the rest of the block,
                    // so the field is not updated and the dialog stays open.
                    hcpId = lcHCP.getString("id");
                    hcpName = lcHCP.getString("name");

                    tvHCP.setText(lcHCP.getString("name"));

                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }

    /**
     * The search text goes straight into the query string. The my_practice_only=1 and searchable=1
     * filters are always sent. A success response is read as result plus data.hcp, an array of
     * objects carrying id, name and availability.
     */
    private void getHcps(String search) {
        RequestParams lcParams = new RequestParams();
        parent.showIndicator();
        ARHTTPClient.get("hcp?search=" + search + "&my_practice_only=1&searchable=1", lcParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("rsp", response.toString());
                // The indicator shown in this method is hidden on both success and failure.
                parent.hideIndicator();

                // Defaulting to "" means a response without "result" counts as non-success, and
                // the list keeps its current rows.
                String lcResult = "";
                try {
                    lcResult = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (lcResult.equalsIgnoreCase("success")) {
                    JSONObject lcData;
                    JSONArray lcArrHCP;

                    try {
                        lcData = response.getJSONObject("data");
                        lcArrHCP = lcData.getJSONArray("hcp");

                        // The list is cleared only after data.hcp has parsed, so a response
                        // missing it leaves the old rows. The list is refilled in place rather
                        // than replaced, because each Adapter holds this same instance.
                        hcps.clear();
                        for (int i = 0; i < lcArrHCP.length(); i++) {
                            hcps.add(lcArrHCP.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            // Http request has failed
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }
        });
    }

    /**
     * Posts the share. The sender is the current HCP from dataSingleton, the receiver is the
     * picked hcpId, and start_time and end_time are the second counts computed on submit.
     */
    private void shareVideoToHCP() {
        parent.showIndicator();
        RequestParams lcParams = new RequestParams();
        lcParams.put("sender_hcp_id", dataSingleton.getInstance().currentHCP.id);
        lcParams.put("receiver_hcp_id", hcpId);
        lcParams.put("video_session_id",videoID);
        lcParams.put("notes",tvMessage.getText().toString().trim());
        lcParams.put("start_time",startTime);
        lcParams.put("end_time",endTime);

        ARHTTPClient.post("video-session/videoshare", lcParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("==API_SEND_SMS==", "===========API_SEND_SMS=========" + response.toString());

                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only a "success" result shows the confirmation and pops to the root. Any other
                // result just hides the indicator, so the form stays filled for another try.
                if (result.equalsIgnoreCase("success")) {
                    parent.simpleDialog("Video shared successfully to "+hcpName);
                    parent.popToRoot();
                }

                parent.hideIndicator();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                parent.hideIndicator();
            }
        });
    }

    /**
     * Builds one row per HCP, showing the name and an availability circle. Positions here exclude
     * the ListView header, so they match `hcps` indexes directly.
     */
    public class Adapter extends ArrayAdapter<JSONObject> {
        ImageLoader imageLoader = ImageLoader.getInstance();
        Context context;
        int LayoutResourceId;
        ArrayList<JSONObject> data = null;

        public Adapter(Context context, int LayoutResourceId,
                       ArrayList<JSONObject> data) {
            super(context, LayoutResourceId, data);
            this.context = context;
            this.LayoutResourceId = LayoutResourceId;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject lcHcp = data.get(position);

            // A new row view is inflated for every position rather than reusing convertView.
            convertView = ((Activity) context).getLayoutInflater().inflate(
                    R.layout.list_selecthcp_item, parent, false);

            TextView titleTextView = (TextView) convertView
                    .findViewById(R.id.title);
            View circleView = convertView.findViewById(R.id.circle);


            String lcHcpName;
            try {
                lcHcpName = lcHcp.getString("name");

                String lcAvailability;
                lcAvailability = lcHcp.getString("availability");

                // Only "available", in any letter case, gets the online circle, and every other
                // value gets the offline one. If "name" or "availability" is missing, the title is
                // left as inflated from the layout.
                if (lcAvailability.equalsIgnoreCase("available"))
                    circleView.setBackgroundResource(R.drawable.circleonline);
                else
                    circleView.setBackgroundResource(R.drawable.circleoffline);

                titleTextView.setText(lcHcpName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
