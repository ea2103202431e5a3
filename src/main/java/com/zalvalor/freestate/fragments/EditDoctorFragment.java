/*
 * Screen for swapping the patient's primary doctor: it shows the current doctor's name and photo
 * from dataSingleton, asks for a reason, and confirms the choice in a dialog. Confirming first
 * posts the doctor held in newPrimaryHCP as primary for currentPatient. Only if that request
 * reports success does it delete the link to the old primaryHCP, sending the typed reason with it.
 * Both requests report through the hosting MainActivity's busy indicator, dialogs and back stack,
 * so the fragment assumes it is hosted by MainActivity.
 */
package com.zalvalor.freestate.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class EditDoctorFragment extends Fragment {
    MainActivity parent;
    View _view;
    /**
     * Shared loader with on-disk caching enabled, so the same photo URL can be shown again without
     * downloading it a second time.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();

    /**
     * Besides showing the image, it stores the URL as the singleton's hcpImage. When called from
     * onCreateView, that is the value just read from the singleton. The listener leaves every
     * loading callback empty, so a failed load leaves the ImageView as it was.
     */
    public void loadImageFromUrl(ImageView imgv, String url) {
        dataSingleton.getInstance().hcpImage = url;
        imageLoader.displayImage(url, imgv, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _view = inflater.inflate(R.layout.fragment_edit_doctor, container, false);

        // This cast fails with a ClassCastException if the fragment is attached to any other
        // activity.
        parent = (MainActivity) getActivity();

        // Hides the shared header's menu, account and title items and shows its back arrow, which
        // pops this fragment off the back stack.
        _view.findViewById(R.id.head_menu).setVisibility(View.GONE);
        _view.findViewById(R.id.account).setVisibility(View.GONE);
        _view.findViewById(R.id.nav_text).setVisibility(View.GONE);

        _view.findViewById(R.id.head_back).setVisibility(View.VISIBLE);

        _view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                parent.getSupportFragmentManager().popBackStack();

            }
        });

        // Skips loading when no photo URL has been recorded yet.
        if (!dataSingleton.getInstance().hcpImage.isEmpty()) {

            loadImageFromUrl((ImageView) _view.findViewById(R.id.profileimage), dataSingleton.getInstance().hcpImage);

        }

        // Without a current primary doctor, the name and prompt stay as the layout sets them, and
        // the Change and Continue buttons get no click listeners.
        if (dataSingleton.getInstance().primaryHCP != null) {

            ((TextView)_view.findViewById(R.id.name)).setText(dataSingleton.getInstance().primaryHCP.name);

            // If newPrimaryHCP has no "name", strName stays empty and the prompt ends with
            // "...primary doctor to ".
            String strName = "";

            try {
                strName = dataSingleton.getInstance().newPrimaryHCP.getString("name");
            }catch (JSONException e) {
                e.printStackTrace();
            }

            ((TextView)_view.findViewById(R.id.newname)).setText("Please let us know why you wish to change your primary doctor to " + strName);

            // Change goes back to the previous screen, where a different doctor can be picked.
            _view.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    parent.getSupportFragmentManager().popBackStack();

                }
            });

            _view.findViewById(R.id.cont).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The reason field must hold at least one character before the confirmation
                    // dialog opens. A single space passes this check.
                    if(((TextView)_view.findViewById(R.id.field1)).getText().toString().isEmpty()) {

                        parent.simpleDialog("Please enter the reason for the change");

                    } else {
                        alertDialog();
                    }

                }
            });

        }

        return _view;
    }

    /**
     * Builds an untitled yes/no dialog that is stretched to the full screen width. Only the yes
     * button starts the change request.
     */
    void alertDialog() {
        final Dialog dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is not cancelable while it is being built, and cancel is turned back on just
        // after show().
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog3);

        TextView textView = (TextView)dialog.findViewById(R.id.txt_dia);
        textView.setText("ARE YOU SURE?");

        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
        // if decline button is clicked, close the custom dialog
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        // if confirm button is clicked, close the dialog and change the primary doctor
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                changePrimaryHCP();
            }
        });

        // The width and height are copied into the window attributes after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Shows the indicator, then posts {"hcp_id": id, "is_primary": true} to
     * patient/<patientId>/hcp. If newPrimaryHCP has no "id", hcp_id is sent as an empty string.
     */
    void changePrimaryHCP() {
        parent.showIndicator();

        JSONObject jsonParams = new JSONObject();
        String hcpId = "";

        try {
            hcpId = dataSingleton.getInstance().newPrimaryHCP.getString("id");
        }catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonParams.put("hcp_id", hcpId);
            jsonParams.put("is_primary", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ARHTTPClient.post("patient/"+dataSingleton.getInstance().currentPatient.getId()+"/hcp", jsonParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                TinyDB tinyDB = new TinyDB(parent);
                Log.w("rsp", response.toString());

                String result = "";

                try {
                    // A reply without "result" leaves result empty, so it falls to the "try again"
                    // branch.
                    result = response.getString("result");

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                if (result.equalsIgnoreCase("success")) {
                    // The delete request reads the reason field right away, before popToRoot runs.
                    // Its reply arrives later, so the screen has already returned to root when the
                    // delete handler hides the indicator again and either pops to root or shows a
                    // dialog.
                    deleteCurrentPrimaryHCP();

                    parent.hideIndicator();
                    parent.popToRoot();

                } else {

                    parent.hideIndicator();
                    parent.simpleDialog("Please try again later");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                parent.hideIndicator();
                // A failure with a JSON body shows the message that Global.getErrorString builds
                // from that body.
                parent.simpleDialog(Global.getErrorString(response));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                parent.hideIndicator();
                parent.simpleDialog("Please try again later");
            }

        });
    }

    /**
     * Sends a DELETE for the old doctor link at patient/<patientId>/hcp/<primaryHCP.id>, with the
     * text from the reason field as the "reason" parameter.
     */
    private void deleteCurrentPrimaryHCP() {

        String strReason = ((TextView)_view.findViewById(R.id.field1)).getText().toString();

        RequestParams params = new RequestParams();
        params.put("reason", strReason);

        // The URL is built from currentPatient and primaryHCP, so both must still be set in the
        // singleton when this runs.
        ARHTTPClient.delete("patient/"+dataSingleton.getInstance().currentPatient.getId()+"/hcp/"+dataSingleton.getInstance().primaryHCP.id, params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        TinyDB tinyDB = new TinyDB(parent);
                        Log.w("rsp", response.toString());

                        String result = "";

                        try {
                            result = response.getString("result");

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        parent.hideIndicator();

                        // The "result" field is compared ignoring case, so "SUCCESS" also counts
                        // as success.
                        if (result.equalsIgnoreCase("success")) {

                            parent.popToRoot();

                        } else {

                            parent.simpleDialog("Please try again later");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        parent.hideIndicator();
                        parent.simpleDialog(Global.getErrorString(response));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        parent.hideIndicator();
                        parent.simpleDialog("Please try again later");
                    }

                });

    }

}
