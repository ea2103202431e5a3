/*
 * Shows a searchable list of other healthcare providers, with a header row that sets the search
 * text, specialty, state and a my-practice toggle. Every filter change calls getHCPS, which builds
 * a query from the fragment's filter fields, fetches the list, drops the signed-in provider and
 * stores the result in myHCPSArray. handleHCPData then has the adapter copy that list into its own
 * backing list and redraw. The adapter always keeps position 0 for the header, so item rows are
 * shifted by one. Each row offers a call with a four-second press lock, a chat room and the call
 * history for that provider.
 */
package com.zalvalor.freestate.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDoctorsFragment extends MenuFragment{
	RecyclerViewAdapter adapter;
	RecyclerView listView;
	private RecyclerView.LayoutManager mLayoutManager;
	SwipeRefreshLayout swipeRefresh;
	View header;
	/**
	 * Filter state shared between the header views and getHCPS; the empty strings mean no filter,
	 * and the header only overwrites its placeholder text once a value is non-empty.
	 */
	String specialty = "";
	String specialtyId = "";
	String stateName = "";
	String stateId = "";
	/**
	 * True asks the server for the user's own practice only (my_practice_only=1); false sends 0.
	 */
	boolean myPractice = true;
	String searchTerm = "";
	/**
	 * Replaced by a new list on each successful fetch rather than changed in place, which is what
	 * lets updateDataSet clear the adapter's list and then copy from this one without losing the
	 * data.
	 */
	public ArrayList<JSONObject> myHCPSArray= new ArrayList<JSONObject>();
	/**
	 * Set by a call press and reset four seconds later, so repeated taps in that window start no
	 * second invite.
	 */
	boolean pressedCall = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_my_doctors,
				container, false);
		baseInit("", CURRENT_SECTION.DOCTORS);
		listView = (RecyclerView) view.findViewById(R.id.listView);
		listView.setHasFixedSize(true);
		// Must run before the refresh listener is set, because getHCPS ends in
		// adapter.updateDataSet.
		setupViews();
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);


		swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
				R.color.refresh_progress_2,
				R.color.refresh_progress_3);
		// Setup refresh listener which triggers new data loading
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getHCPS();
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Posting to the main looper runs the fetch only after onStart has returned, on the main
		// thread where the refresh spinner and adapter are touched.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				getHCPS();
			}
		});
	}

	private void setupViews(){
		header = parent.getLayoutInflater().inflate(R.layout.list_mydoctors_header, null);
		listView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(parent,LinearLayoutManager.HORIZONTAL,false);
		listView.setLayoutManager(new LinearLayoutManager(parent));
		// The adapter keeps this first list object for good; later fetches only refill it through
		// updateDataSet.
		adapter = new RecyclerViewAdapter(myHCPSArray,parent);
		listView.setAdapter(adapter);
	}
	/**
	 * Builds the query from the filters, shows the spinner, and on success swaps in the filtered
	 * list. For example, search "a b", no state, specialty id "7" and myPractice true give
	 * "&search=a+b&specialty=7&my_practice_only=1&searchable=1".
	 */
	private void getHCPS() {

		RequestParams params = new RequestParams();

        String q = "";
        try {
            // URLEncoder turns spaces into "+" and escapes reserved characters so free text cannot
            // break the query string; if encoding fails the search value stays empty.
            q = URLEncoder.encode(this.searchTerm, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String query = "&search=" + q;
        if(!this.stateId.isEmpty()){
            query += "&state=" + this.stateId;
        }
        if(!this.specialtyId.isEmpty()){
            query += "&specialty=" + this.specialtyId;
        }
        if(this.myPractice) {
            query += "&my_practice_only=1";
        }
        else{
            query += "&my_practice_only=0";
        }
        query += "&searchable=1";

		// Skips setRefreshing when a pull gesture has already started the spinner.
		if (!swipeRefresh.isRefreshing()) {
			swipeRefresh.setRefreshing(true);
		}
		ARHTTPClient.get("hcp?hcp=" + dataSingleton.getInstance().currentHCP.id + query, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject inData) {

				Log.w("rsp", inData.toString());
				// Stays empty when the response has no "result" key, so the list is then left as
				// it was.
				String resultMessage = "";
				try {
					resultMessage = inData.getString("result");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				TinyDB tinydb = new TinyDB(parent);
				// The spinner is stopped before the result is checked, so it also stops when the
				// server reports anything other than success.
				if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
					swipeRefresh.setRefreshing(false);
				}

				if(resultMessage.equalsIgnoreCase("success")){
					try {
						JSONObject dataObject = inData.getJSONObject("data");
						JSONArray hcpArray = dataObject.getJSONArray("hcp");
						if(hcpArray == null)
							hcpArray = new JSONArray();

						// Leave the current HCP out of the list
						ArrayList<JSONObject> filteredArray = new ArrayList<JSONObject>();
						for (int i = 0; i < hcpArray.length(); i++) {
							try {
								JSONObject hcpDict = hcpArray.getJSONObject(i);
								// Entries whose "id" matches the current provider, compared
								// ignoring case, are skipped; entries that fail to parse are
								// skipped one by one without ending the loop.
								if(!hcpDict.getString("id").equalsIgnoreCase(dataSingleton.getInstance().currentHCP.id)) {
									filteredArray.add(hcpDict);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// A new list object is assigned here; see myHCPSArray for why this matters
						// to updateDataSet.
						myHCPSArray = filteredArray;
						handleHCPData();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

			// On failure the spinner is stopped and the previous list stays on screen.
			public void onFailure(int statusCode,
								  Header[] headers, Throwable throwable,
								  JSONObject errorResponse) {
				if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
					swipeRefresh.setRefreshing(false);
				}
			}
		});
	}
	private void downloadImage(String url, ImageView im) {

		loadImageFromUrl(im, url);
	}
	private void handleHCPData() {
		adapter.updateDataSet();
	}
	/**
	 * Backs the list with one header row followed by one row per provider; the item list is the
	 * fragment's first myHCPSArray object, refreshed in place by updateDataSet.
	 */
	public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

		private Context context;
		private ArrayList<JSONObject> recyclerViewItems;
		private static final int TYPE_HEADER = 0;
		private static final int TYPE_ITEM = 1;

		// Provide a suitable constructor (depends on the kind of dataset)
		public RecyclerViewAdapter(ArrayList<JSONObject> data, Context context) {
			this.context = context;
			recyclerViewItems = data;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v;
			if (viewType == TYPE_HEADER) {
				// The header uses ViewHolderHeader, a subclass of ViewHolder, so both kinds fit
				// the adapter's single holder type and are told apart later with instanceof.
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_doctors_header, parent, false);
				return new ViewHolderHeader(v);
			} else {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_doctor_item, parent, false);
				return new ViewHolder(v);
			}
		}

		@Override
		public int getItemViewType(final int pos) {
			if (isPositionHeader(pos))
				return TYPE_HEADER;

			return TYPE_ITEM;
		}


		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {

			// Header and item rows are told apart by holder class, which matches getItemViewType
			// because position 0 always gets a header holder.
			boolean isItemHeader = holder instanceof ViewHolderHeader;

			if (isItemHeader) {

				final ViewHolderHeader tempHolder = (ViewHolderHeader) holder;
				// Facility accounts never see the my-practice toggle, but the myPractice value
				// still goes into every query.
				if(dataSingleton.getInstance().currentHCP.isFacilityAccount()){
					tempHolder.toggle.setVisibility(View.GONE);
				}
				else{
					tempHolder.toggle.setVisibility(View.VISIBLE);
				}
				tempHolder.searchfield.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// The keyboard search action searches but keeps the text in the field,
							// while the search button clears it.
							performSearch(tempHolder.searchfield.getText().toString());
							return true;
						}
						return false;
					}
				});
				tempHolder.search.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						performSearch(tempHolder.searchfield.getText().toString());
						tempHolder.searchfield.setText("");
					}
				});
				tempHolder.specialty.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

						builder.setTitle("Choose a Specialty");

						// Index 0 of the dialog is "All Specialties", so dialog index n maps to
						// specialties entry n - 1.
						ArrayList<String> localArray = new ArrayList<String>();
						localArray.add("All Specialties");
						for (int i = 0; i < dataSingleton.getInstance().specialties.length(); i++) {
							try {
								localArray.add(dataSingleton.getInstance().specialties.getJSONObject(i).getString("name"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						builder.setItems(localArray.toArray(new String[localArray.size()]), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Choosing "All Specialties" puts the "Specialty" placeholder back
								// in the field and clears the id, so getHCPS sends no specialty
								// filter.
								if (which == 0) {
									specialty = "Specialty";
									specialtyId = "";
								} else {
									// First entry is "All Specialties"
									int index = which - 1;
									try {
										specialty = dataSingleton.getInstance().specialties.getJSONObject(index).getString("name");
										specialtyId = dataSingleton.getInstance().specialties.getJSONObject(index).getString("id");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								tempHolder.specialtyField.setText(specialty);
								getHCPS();
							}
						});

						builder.setNegativeButton("Cancel", null);

						final AlertDialog dialog = builder.create();

						dialog.show();

						(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)).setTextColor(getResources().getColor(R.color.black));
						(dialog.getButton(DialogInterface.BUTTON_POSITIVE)).setTextColor(getResources().getColor(R.color.black));
					}
				});
				tempHolder.state.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

						builder.setTitle("Choose a State");

						builder.setItems(getResources().getStringArray(R.array.state_names), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								tempHolder.stateField.setText(getResources().getStringArray(R.array.state_names)[which]);
								// The state_codes and state_names arrays are read by the same
								// index, so they must stay in the same order and have the same
								// length.
								stateId = getResources().getStringArray(R.array.state_codes)[which];
								stateName = getResources().getStringArray(R.array.state_names)[which];

								getHCPS();
							}
						});

						builder.setNegativeButton("Cancel", null);

						final AlertDialog dialog = builder.create();

						dialog.show();

						(dialog.getButton(DialogInterface.BUTTON_NEGATIVE)).setTextColor(getResources().getColor(R.color.black));
						(dialog.getButton(DialogInterface.BUTTON_POSITIVE)).setTextColor(getResources().getColor(R.color.black));
					}
				});
				// These restore the chosen filters when the header is rebound, for example after
				// notifyDataSetChanged recreates its contents.
				if (!stateName.isEmpty()) {
					tempHolder.stateField.setText(stateName);
				}
				if (!searchTerm.isEmpty()) {
					tempHolder.searchfield.setText(searchTerm);
				}
				if (!specialty.isEmpty()) {
					tempHolder.specialtyField.setText(specialty);
				}

				tempHolder.toggle1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						myPractice = true;
						tempHolder.toggle1.setBackgroundResource(R.drawable.round_blue2);
						tempHolder.toggle2.setBackgroundResource(R.drawable.blueborder);
						tempHolder.toggle1.setTextColor(Color.parseColor("#ffffff"));
						tempHolder.toggle2.setTextColor(Color.parseColor("#00B4ED"));

						getHCPS();
					}
				});
				tempHolder.toggle2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						myPractice = false;
						tempHolder.toggle1.setBackgroundResource(R.drawable.blueborder);
						tempHolder.toggle1.setTextColor(Color.parseColor("#00B4ED"));
						tempHolder.toggle2.setTextColor(Color.parseColor("#ffffff"));
						tempHolder.toggle2.setBackgroundResource(R.drawable.round_blue2);
						getHCPS();
					}
				});

				// Only the not-my-practice look needs restoring here, because the toggle handlers
				// set both buttons' styles themselves.
				if (!myPractice) {
					tempHolder.toggle1.setBackgroundResource(R.drawable.blueborder);
					tempHolder.toggle1.setTextColor(Color.parseColor("#00B4ED"));
					tempHolder.toggle2.setTextColor(Color.parseColor("#ffffff"));
					tempHolder.toggle2.setBackgroundResource(R.drawable.round_blue2);
				}

			} else {
				// Position 0 is the header
				final JSONObject hcp = recyclerViewItems.get(position - 1);
				// Item rows alternate white and light grey: position 1, the first provider, is odd
				// and therefore white, and position 2 is grey.
				if (position % 2 != 0) {
					(holder.back.findViewById(R.id.back)).setBackgroundColor(Color.parseColor("#ffffff"));
				} else {
					(holder.back.findViewById(R.id.back)).setBackgroundColor(Color.parseColor("#F0F0F0"));
				}

				try {
					String[] codes = getResources().getStringArray(R.array.state_codes);
					String[] names = getResources().getStringArray(R.array.state_names);

					List<String> namesList = Arrays.asList(names);
					List<String> codesList = Arrays.asList(codes);

					// A missing "state" key or a code absent from state_codes both show "No
					// State".
					String code = hcp.getString("state");

					if (codesList.contains(code)) {

						String name = namesList.get(codesList.indexOf(code));

						holder.field1.setText(name);
					} else {
						holder.field1.setText("No State");
					}
				} catch (JSONException e2) {
					holder.field1.setText("No State");
				}
				try {
					holder.title.setText(hcp.getString("name"));
				} catch (JSONException e1) {
					holder.title.setText("");
				}


				try {
					String availability = hcp.getString("availability");
					// Only an "availability" of "available" (any case) shows the online circle; a
					// missing key leaves the recycled view's previous circle in place.
					if (availability.equalsIgnoreCase("available")) {
						holder.circle.setBackgroundResource(R.drawable.circleonline);
					} else {
						holder.circle.setBackgroundResource(R.drawable.circleoffline);
					}
				} catch (JSONException e) {
				}



				holder.call.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							String availability = hcp.getString("availability");
							// The availability check runs before the press lock, so tapping an
							// unavailable provider shows the dialog without starting the
							// four-second lock.
							if (!availability.equalsIgnoreCase("available")) {
								parent.simpleDialog(hcp.getString("name") + " " + getString(R.string.unavailable_for_call));
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Ignore repeated presses for a few seconds
						if(pressedCall)
						{
							return;
						}
						pressedCall = true;

						// This Handler uses the looper of the thread running the click, the main
						// thread, so the reset of pressedCall also runs there.
						Handler handler = new Handler();

						Runnable runnable = new Runnable()
						{
							public void run()
							{
								pressedCall = false;
							}
						};

						handler.postDelayed(runnable, 4000);

						try {

							String hcpId = hcp.getString("id");
							String hcpName = hcp.getString("name");

							// The invite carries a single participant map with the provider's id,
							// name and type "hcp"; the singleton flags are set first so they are
							// in place when publishInvite runs.
							ArrayList<Map<String, Object>> parametersArray = new ArrayList<Map<String, Object>>();

							Map<String, Object> map = new HashMap<String, Object>();
							map.put("id", hcpId);
							map.put("name", hcpName);
							map.put("type", "hcp");
							parametersArray.add(map);

							dataSingleton.getInstance().calledFromThisDevice = true;
							dataSingleton.getInstance().madeOutgoingCall = false;
							dataSingleton.getInstance().hideAddTag = true;
							dataSingleton.getInstance().publishInvite(parametersArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				holder.chat.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {

							String hcpId = hcp.getString("id");

							Intent intent = new Intent(parent, ChatActivity.class);
							// The room name joins both provider ids, current first; current id
							// "12" and selected id "34" give "room:h12h34".
							intent.putExtra("room", "room:h" + dataSingleton.getInstance().currentHCP.id + "h" + hcpId);
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				holder.callRecord.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							// The shared video cache is cleared so the history screen does not
							// show the previously viewed provider's videos.
							dataSingleton.getInstance().videosCache.clear();
							parent.replaceFragmentAddBackstack(new VideoHistoryFragment("HCP",hcp.getString("id"),hcp.getString("name")));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

				ArrayList<String> specs = new ArrayList<String>();

				try {
					// Each specialty id is turned into a name through the singleton; ids that give
					// an empty name are dropped, and a parse error keeps the names found so far.
					JSONArray specialtyIds = hcp.getJSONArray("specialties");
					for (int j = 0; j < specialtyIds.length(); j++) {
						String id = specialtyIds.getString(j);
						String name = dataSingleton.getInstance().getSpecialtyName(id);

						if (!name.isEmpty())
							specs.add(name);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				String specString = TextUtils.join(", ", specs);

				holder.field2.setText(specString);
			}
		}

		// Return the size of your dataset plus the header (invoked by the layout manager)
		@Override
		public int getItemCount() {
			// The extra one is the header, so an empty result still shows the search controls.
			return recyclerViewItems.size() + 1;

		}

		// Provide a reference to the views for each data item
		// Complex data items may need more than one view per item, and
		// you provide access to all the views for a data item in a view holder
		class ViewHolder extends RecyclerView.ViewHolder {
			public TextView field1;
			public View chat;
			public View call;
			public TextView title;
			public TextView field2;
			public LinearLayout back;
			public View circle;
			public View callRecord;
			public ViewHolder(View v) {
				super(v);
				field1 = ((TextView) v.findViewById(R.id.field1));
				title = ((TextView) v.findViewById(R.id.title));
				field2 = ((TextView) v.findViewById(R.id.field2));

				back = ((LinearLayout) v.findViewById(R.id.back));

				chat = v.findViewById(R.id.chat);
				call = v.findViewById(R.id.call);
				circle = v.findViewById(R.id.circle);
				callRecord = v.findViewById(R.id.callRecord);
			}
		}
		/**
		 * Extends ViewHolder, so its constructor also looks up the item-row ids; the header's own
		 * views are then found in its layout.
		 */
		class ViewHolderHeader extends ViewHolder {
			public TextView searchfield;
			public Button search;
			public TextView toggle1;
			public TextView toggle2;
			public View specialty;
			public View state;
			public TextView stateField;
			public View toggle;
			public TextView specialtyField;
			public ViewHolderHeader(View v) {
				super(v);
				searchfield = (TextView) v.findViewById(R.id.searchfield);
				toggle1 = (TextView) v.findViewById(R.id.toggle1);
				toggle2 = (TextView) v.findViewById(R.id.toggle2);
				toggle = v.findViewById(R.id.toggle);
				specialtyField =  (TextView) v.findViewById(R.id.specialtyfield);
				specialty = v.findViewById(R.id.specialty);
				state = v.findViewById(R.id.state);
				stateField =  (TextView) v.findViewById(R.id.statefield);
				search = (Button) v.findViewById(R.id.search);
			}
		}

		/**
		 * Clears the adapter's list and copies in myHCPSArray, then redraws every row including
		 * the header. This relies on myHCPSArray being a different list object from
		 * recyclerViewItems; if they were the same, clear() would empty the data first.
		 */
		public void updateDataSet() {
			ArrayList<JSONObject> data = myHCPSArray;
			recyclerViewItems.clear();
			recyclerViewItems.addAll(data);
			notifyDataSetChanged();
		}

		private boolean isPositionHeader(int position) {
			return position == 0;
		}
	}
	/**
	 * Hides the keyboard, stores the text as the new searchTerm, which is also restored into the
	 * header on its next rebind, and fetches again with the other filters unchanged.
	 */
	private void performSearch(String query) {
		parent.hideKeyboard();
		searchTerm = query;
		getHCPS();
	}
	}
