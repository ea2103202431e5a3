/*
 * Shows the details of one recorded video session inside MainActivity, in one of two modes: a
 * regular video given as a JSONObject, or a shared clip given as SharedVideoData. The constructors
 * put the input into the fragment arguments, onCreate reads it back, and onCreateView wires the
 * header buttons and calls setData or setSharedVideoData. Both of those start getVideoUrl, which
 * fills videoUrl from an asynchronous request. The tap handlers later open MediaPlayerActivity
 * with that URL and a seek position. Dates are shown in the current HCP's time zone from
 * dataSingleton.
 */
package com.zalvalor.freestate.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.MediaPlayerActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.models.SharedVideoData;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailsFragment extends Fragment {
	View _view;
	/**
	 * Starts as an empty object, so a fragment with no arguments still reaches setData, where each
	 * lookup throws a JSONException that is caught.
	 */
	JSONObject _videoData=new JSONObject();
	String _userId="";
	/**
	 * Written only by the success callback in getVideoUrl and read by the click handlers that
	 * start playback.
	 */
	String videoUrl = "";
	MainActivity parent;
	String _userName="";
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Caches on disk and shows the transparent drawable while loading, for an empty URI and on
	 * failure.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.showImageOnLoading(R.drawable.transp)
			.showImageForEmptyUri(R.drawable.transp)
			.showImageOnFail(R.drawable.transp)
			.build();
	SharedVideoData sharedVideoData;
	/**
	 * Stays false unless the shared-video constructor or the "sharedVideoData" argument sets it,
	 * which selects the regular mode.
	 */
	boolean isSharedVideo;

	/**
	 * Only the Gson JSON of the shared data goes into the arguments; userId and userName are kept
	 * in fields alone.
	 */
	public VideoDetailsFragment(SharedVideoData sharedVideoData, String userId, String userName) {
		this.sharedVideoData = sharedVideoData;
		this.isSharedVideo = true;
		this._userId = userId;
		this._userName = userName;
		Bundle args = new Bundle();
		args.putString("sharedVideoData", new Gson().toJson(sharedVideoData));
		setArguments(args);
	}

	/**
	 * Android needs an empty constructor to recreate the fragment; the state then comes only from
	 * the arguments.
	 */
	public VideoDetailsFragment(){
	}
	/**
	 * The video JSON is stored as a string with the user name; userId is held only in its field.
	 */
	public VideoDetailsFragment(JSONObject videoData, String userId, String userName) {
		_videoData = videoData;
		_userId = userId;
		_userName = userName;
		Bundle args = new Bundle();
		args.putString("videoData", videoData.toString());
		args.putString("userName", userName);
		setArguments(args);
	}

	/**
	 * A fragment the system recreates gets its video back from the arguments the constructors set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The presence of the "sharedVideoData" key alone decides the mode after recreation.
			if (getArguments().containsKey("sharedVideoData")) {
				sharedVideoData = new Gson().fromJson(getArguments().getString("sharedVideoData"), SharedVideoData.class);
				isSharedVideo = true;
			} else {
				try {
					// If parsing fails, _videoData keeps its earlier value, the empty object for a
					// recreated fragment.
					_videoData = new JSONObject(getArguments().getString("videoData"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				_userName = getArguments().getString("userName");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view=inflater.inflate(R.layout.fragment_video_details, container, false);
		// The host must be a MainActivity, or the cast throws ClassCastException. The handlers and
		// getVideoUrl all use parent, so it is assigned before setData or setSharedVideoData runs.
		parent=((MainActivity)getActivity());
		_view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				parent.getSupportFragmentManager().popBackStack();
			}
		});

		_view.findViewById(R.id.tvSharedVideo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Opens sharing for this video's id. If "id" is missing, the exception is
					// printed and nothing opens. In shared mode this view is hidden.
					parent.replaceFragmentAddBackstack(new ShareVideoFragment(_videoData.getString("id")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// isSharedVideo is true only for a SharedVideoData, from its constructor or the arguments.
		if (isSharedVideo){
			setSharedVideoData();
		} else {
			setData();
		}

		return _view;
	}
	private void setData()
	{
		// Started first so the request runs while the rest of the view is filled in.
		getVideoUrl();
		final TextView date =(TextView) _view.findViewById(R.id.date);
		_view.findViewById(R.id.thumbcontainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent iVideo = new Intent(parent, MediaPlayerActivity.class);
				iVideo.putExtra("url", videoUrl);
				// A seek of "0" plays the whole video from the start.
				iVideo.putExtra("seek", "0");
				startActivity(iVideo);
			}
		});

		ImageView thumb=(ImageView) _view.findViewById(R.id.thumbnail);
		TextView patientname=(TextView) _view.findViewById(R.id.patientname);
		TextView hcpname=(TextView) _view.findViewById(R.id.hcpname);

		ArrayList<String> tmp_hcpusers=new ArrayList<String>();
		String thumbnailurl = "";

		try {
			// timestamp is in seconds
			Long tsLong = _videoData.getLong("timestamp");
			// TimeZone.getTimeZone falls back to GMT for an unknown ID.
			TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);
			Date date_ = new Date(tsLong * 1000);
			// The date and time are joined as "MM/dd/yyyy h:mm a z", using Locale.US so the AM/PM
			// marker stays in English.
			SimpleDateFormat f_date = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			f_date.setTimeZone(tz);
			String d = f_date.format(date_);

			SimpleDateFormat f_time = new SimpleDateFormat("h:mm a z", Locale.US);
			f_time.setTimeZone(tz);
			String t = f_time.format(date_);
			date.setText(d + " " + t);
			thumbnailurl =_videoData.getString("thumbnail");
			JSONArray users=_videoData.getJSONArray("users");
			// Patients are skipped; every other user becomes a bullet line "Dr name", with " (Me)"
			// for the current HCP. A missing key in any entry ends the whole try block, so the HCP
			// list, patient name and thumbnail are then not set.
			for(int j=0;j<users.length();j++)
			{
				JSONObject user=users.getJSONObject(j);
				JSONObject record=user.getJSONObject("record");
				String userid=user.getString("id");
				String hcp_name= "";
				String user_type= "";
				user_type=user.getString("user_type");
				if(user_type.equalsIgnoreCase("patient"))
				{
					continue;
				}

				if(userid.equalsIgnoreCase(dataSingleton.getInstance().currentHCP.id))
				{
					hcp_name="\u2022 Dr " + record.getString("name") + " (Me)";
				}else{
					hcp_name="\u2022 Dr " + record.getString("name");
				}
				tmp_hcpusers.add(hcp_name);
			}
			hcpname.setText(TextUtils.join("\n", tmp_hcpusers));
			String nameHtml="<font color='#57B4DF'>" + _userName + "</font>";
			// Html.fromHtml shows the name in blue followed by a bold yellow arrow.
			patientname.setText(Html.fromHtml(nameHtml + " <b><big><font color='#f4e226'>\u279e</font></big></b>"));
			imageLoader.displayImage(thumbnailurl, thumb, options);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<JSONObject> tags = new ArrayList<>();
		// Kept apart from the header try, so missing tags cannot stop the header from filling, and
		// a tag error leaves the header as it is.
		try {
			JSONArray tagsJSON=_videoData.getJSONArray("tags");
			for (int j=0;j<tagsJSON.length();j++)
			{
				tags.add(tagsJSON.getJSONObject(j));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		LinearLayout layoutList = (LinearLayout) _view.findViewById(R.id.notescontainer);
		if(layoutList.getChildCount()>0)
		{
			layoutList.removeAllViews();
		}
		int count=1;
		for(JSONObject record:tags){

			final View layout = getLayoutInflater().inflate(R.layout.video_details_item, null);

			// The count starts at 1, so rows 1, 3, 5 are white and rows 2, 4 are light gray.
			if(count%2!=0)
			{
				layout.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
			}else{
				layout.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));
			}
			TextView field1=(TextView) layout.findViewById(R.id.field1);
			TextView field2=(TextView) layout.findViewById(R.id.field2);
			try {
				final String timestamp =record.getString("timestamp");
				String notes= record.getString("notes");
				// Seconds become mm:ss within the hour, and hours are dropped. For example, "3725"
				// gives 3725 % 3600 = 125, 125 / 60 = 2 and 3725 % 60 = 5, so "02:05".
				int minutes = (Integer.parseInt(timestamp) % 3600) / 60;
				int seconds = Integer.parseInt(timestamp) % 60;
				field1.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
				if(notes.isEmpty())
				{
					field2.setText("No note was added.");
				}else{
					field2.setText(notes);
				}

				// A tapped row plays the video from that tag's timestamp string.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent iVideo = new Intent(parent, MediaPlayerActivity.class);
						iVideo.putExtra("url", videoUrl);
						iVideo.putExtra("seek", timestamp);
						startActivity(iVideo);
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}


			// The row is added even when its fields failed to parse, and it then keeps the
			// layout's default text.
			layoutList.addView(layout);
			count++;
		}
	}

	private void getVideoUrl(){
		RequestParams params = new RequestParams();
		String sessionID = "";
		try {
			// A shared clip uses its session id with "?type=share" appended to the path, and a
			// regular video uses its "id".
			if (isSharedVideo){
				sessionID = sharedVideoData.getVideoSessionId();
				sessionID = sessionID + "?type=share";
			} else {
				sessionID = _videoData.getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		parent.showIndicator();
		// This request is asynchronous, so videoUrl stays "" until onSuccess stores the archive
		// URL. The click handlers read the field when tapped, not when they are created. The
		// indicator is hidden in onSuccess and in both onFailure variants.
		ARHTTPClient.get("video-session/videos/" + sessionID, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// videoUrl is set only when "result" equals "success", ignoring case, and
				// "data.video_session.archive" exists. Any other response leaves it "".
				Log.w("rsp", response.toString());
				parent.hideIndicator();
				String result="";
				try {
					result=response.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				TinyDB tinyDB = new TinyDB(parent);
				if(result.equalsIgnoreCase("success"))
				{
					try {
						JSONObject data=response.getJSONObject("data");
						JSONObject video_session=data.getJSONObject("video_session");
						videoUrl = video_session.getString("archive");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
				parent.hideIndicator();
				Log.w("rsp", String.valueOf(response));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				super.onFailure(statusCode, headers, responseString, e);
				parent.hideIndicator();

				Log.w("rsp", responseString);
			}
		});

	}

	/**
	 * Sets up the same layout for a shared clip. It hides the share button, the patient name and
	 * its label, the back view and the tag list. It shows the tags label as "Notes:" with the
	 * sender's note text beneath it.
	 */
	private void setSharedVideoData(){
		_view.findViewById(R.id.tvSharedVideo).setVisibility(View.GONE);
		getVideoUrl();
		final TextView date =(TextView) _view.findViewById(R.id.date);
		_view.findViewById(R.id.thumbcontainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent iVideo = new Intent(parent, MediaPlayerActivity.class);
				iVideo.putExtra("url", videoUrl);
				iVideo.putExtra("seek", sharedVideoData.getStartTime());
				// The end time is passed only when it is not "0", so "0" lets the player run to
				// the end.
				if (!sharedVideoData.getEndTime().equalsIgnoreCase("0")){
					iVideo.putExtra("end_time", sharedVideoData.getEndTime());
				}
				startActivity(iVideo);
			}
		});

		ImageView thumb=(ImageView) _view.findViewById(R.id.thumbnail);
		TextView hcpname=(TextView) _view.findViewById(R.id.hcpname);

		View patientname = _view.findViewById(R.id.patientname);
		patientname.setVisibility(View.GONE);

		View tvPatientnameLbl = _view.findViewById(R.id.patientnameLable);
		tvPatientnameLbl.setVisibility(View.GONE);


		TextView tvTags = (TextView) _view.findViewById(R.id.tvTagsLbl);
		tvTags.setVisibility(View.VISIBLE);
		TextView tvNote = (TextView) _view.findViewById(R.id.tvNoteLbl);
		tvNote.setVisibility(View.VISIBLE);
		tvTags.setText("Notes:");
		_view.findViewById(R.id.back).setVisibility(View.GONE);
		_view.findViewById(R.id.notescontainer).setVisibility(View.GONE);

		hcpname.setText(sharedVideoData.getSenderHcpName());
		tvNote.setText(sharedVideoData.getNotes());

		try {
			// The timestamp arrives as a string in seconds. Any failure, including one that is not
			// a number, is caught and leaves the date empty.
			Long tsLong = Long.parseLong(sharedVideoData.getTimestamp());
			TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentHCP.timezone);
			Date date_ = new Date(tsLong * 1000);
			SimpleDateFormat f_date = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			f_date.setTimeZone(tz);
			String d = f_date.format(date_);

			SimpleDateFormat f_time = new SimpleDateFormat("h:mm a z", Locale.US);
			f_time.setTimeZone(tz);
			String t = f_time.format(date_);
			date.setText(d + " " + t);
		} catch (Exception e){
			e.printStackTrace();
		}
	}


}
