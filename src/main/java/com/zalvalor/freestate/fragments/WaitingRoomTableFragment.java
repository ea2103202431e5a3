/*
 * Shows the patients currently present in the shared Ably "waiting-room" channel to the signed-in
 * HCP and lets the HCP start a chat with one of them or open their profile. onCreateView registers
 * the fragment in dataSingleton, wires the list and pull-to-refresh, then calls enterWaitingRoom,
 * which replaces the listeners, enters presence with the getJoinMessage payload and starts a
 * 10-second timer. The timer, swipe, presence events, onStart and chat buttons all funnel into
 * updateUsersCount, which reads the channel's presence set and rebuilds the patients list in place
 * for the adapter. onStop cancels the timer task, and onDestroy removes the listeners and clears
 * the singleton reference.
 */
package com.zalvalor.freestate.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.models.WaitingRoomMember;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.JsonElement;

import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.ChannelState;
import io.ably.lib.realtime.ChannelStateListener;
import io.ably.lib.realtime.CompletionListener;
import io.ably.lib.realtime.Presence;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ErrorInfo;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitingRoomTableFragment extends MenuFragment{
	 /**
	  * Shared with the adapter by reference; updateUsersCount clears and refills this same list,
	  * so notifyDataSetChanged is enough for the adapter to see new rows.
	  */
	 ArrayList<WaitingRoomMember> patients = new ArrayList<>();
	 boolean connecting = false;

	 /**
	  * Recounted from zero on each non-empty refresh; every present member whose client id lacks
	  * "patient" lands here.
	  */
	 int numberHCPInRoom = 0;

	 int numberPatsInRoom = 0;

	 /**
	  * Becomes true only after a presence enter succeeds, and nothing in this class sets it back
	  * to false; it decides whether refreshWaitingRoom leaves first, whether onStart re-enters,
	  * and whether updateUsersCount reads presence at all.
	  */
	 boolean connected = false;
	 /**
	  * Mirrors the latest channel state change: true only while the state is attached.
	  */
	 public boolean channelAttached = false;
	 ListView listView;
	 Adapter adapter;

	 @Override
	 public void onSaveInstanceState(Bundle outState) {
		 //do not save the stae
	 }
	 Timer mTimer;
	/**
	 * Placeholder task that is never scheduled; startTimer cancels it and installs a fresh one,
	 * since a cancelled TimerTask cannot be scheduled again.
	 */
	TimerTask timerTask = new  TimerTask() {
		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					timerRefresh();
				}
			});
			
		}
	};

	/**
	 * Single refresh entry point used by the timer, the swipe gesture, onStart and the chat
	 * button.
	 */
	private void timerRefresh() {
		updateUsersCount();
	}

	 SwipeRefreshLayout swipeRefresh;

	 MainActivity parentActivity;

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears the shared reference set in onCreateView and this fragment's listeners on the shared
		// channel, so neither keeps pointing at a destroyed fragment.
		unsubscribeWaitingRoom();
		dataSingleton.getInstance().waitingRoomFragment = null;
	}

	 // The listeners this fragment put on the shared waiting-room channel.
	 Channel.MessageListener messageListener;
	 Presence.PresenceListener presenceListener;
	 ChannelStateListener channelStateListener;

	 /**
	  * Removes exactly the three listener objects held in the fields above, so it must run before
	  * those fields are overwritten; does nothing until a waiting-room channel exists.
	  */
	 private void unsubscribeWaitingRoom() {
		 Channel channel = dataSingleton.getInstance().channelWaitingRoom;
		 if(channel == null)
			 return;
		 channel.unsubscribe(messageListener);
		 channel.presence.unsubscribe(PresenceMessage.Action.enter, presenceListener);
		 channel.off(channelStateListener);
	 }

	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        // Inflate the layout for this fragment
		 view = inflater.inflate(R.layout.fragment_waiting_room_table, container, false);
		 
		 // A new Timer per view creation; startTimer schedules on it, so it must exist before
		 // enterWaitingRoom runs below.
		 mTimer = new Timer();
		 
		 // Set before baseInit and setupViews, which use parent (the adapter is built with it as
		 // its Context).
		 parent = (MainActivity) getActivity();
		 dataSingleton.getInstance().waitingRoomFragment = this;
		 
		 parentActivity = (MainActivity)getActivity();
			
		 baseInit("", MenuFragment.CURRENT_SECTION.WAITING_ROOM);
		 
		 listView = (ListView) view.findViewById(R.id.listView);
		 setupViews();
		 
		 swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swiperefresh);
			
		 swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1,
	                R.color.refresh_progress_2,
	                R.color.refresh_progress_3);

	        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	            @Override
	            public void onRefresh() {

	                timerRefresh();
	            }
	        });

	        // The spinner stays on until a presence enter succeeds, a presence event arrives, or
	        // updateUsersCount returns.
	        swipeRefresh.setRefreshing(true);

		 enterWaitingRoom();
		 return view;
	    }
	 
	 /**
	  * When already entered, leaves presence and re-enters only once the leave succeeds, so a
	  * fresh join payload with a new timestamp is published; if the leave fails nothing is
	  * re-entered.
	  */
	 public void refreshWaitingRoom()
	 {
		 if(connected)
		 {
			    try {
					dataSingleton.getInstance().channelWaitingRoom.presence.leave(new CompletionListener() {
					    @Override
					    public void onSuccess() {
					    	enterWaitingRoom();
					    }
					    @Override
					    public void onError(ErrorInfo reason) {}
					});
				} catch (AblyException e) {
					e.printStackTrace();
				}
			    
			    
		 }
		 else
		 {
			 enterWaitingRoom();
		 }
	 }
	 public void enterWaitingRoom()
	 {
		 // Without a live Ably connection nothing is set up and connected stays false, so the next
		 // onStart tries again.
		 if(dataSingleton.getInstance().isAblyConnected == false)
		 	return;
		 
		 // The channel is kept in the singleton so unsubscribeWaitingRoom, updateUsersCount and
		 // other code all use the same instance.
		 dataSingleton.getInstance().channelWaitingRoom = dataSingleton.getInstance().client.channels.get("waiting-room");

			try
			{
				// Each call replaces the listeners of an earlier one instead of adding to them.
				unsubscribeWaitingRoom();
				// The message listener only logs each message's name.
				dataSingleton.getInstance().channelWaitingRoom.subscribe(messageListener = new Channel.MessageListener() {
					@Override
					public void onMessage(Message messages) {
						Log.w("new Message",messages.name);
						String action = messages.name;
					}
				});

				// This map becomes the presence data; updateUsersCount later reads the same shape
				// back from other members (id, name, waiting_room.message, waiting_room.timestamp,
				// hcps).
				Map rawMessage = getJoinMessage();
				JsonElement encodedMessage = dataSingleton.getInstance().encodeHash(rawMessage);
				    
				    dataSingleton.getInstance().channelWaitingRoom.presence.enter(encodedMessage, new CompletionListener() {

						@Override
						public void onSuccess() {
							// Ably calls back on its own thread; the views are touched on the UI thread.
							parentActivity.runOnUiThread(() -> {
							//on connected
							Log.w("connected", "a");
							 
							 if(swipeRefresh.isRefreshing())
							 {
								 swipeRefresh.setRefreshing(false);
							 }
							 connected = true;
							 
							 updateUsersCount();
							});
						}
						
						@Override
						public void onError(ErrorInfo message) {
							Log.w("connected", "a");
						}
					});
			
				// Subscribed for enter actions; each one ends the spinner and recounts the room on
				// the UI thread.
				dataSingleton.getInstance().channelWaitingRoom.presence.subscribe(PresenceMessage.Action.enter,presenceListener = new Presence.PresenceListener() { //事件监听
				   @Override
				   public void onPresenceMessage(PresenceMessage message) {
				        //显示在线用户数
					   parentActivity.runOnUiThread(() -> {

					   Log.w("connected", "");
					   
						 if(swipeRefresh.isRefreshing())
						 {
							 swipeRefresh.setRefreshing(false);
						 }
					   
					   if(message.action == PresenceMessage.Action.enter)
					   {
						   updateUsersCount();
					   }else if(message.action == PresenceMessage.Action.leave)
					   {
						   updateUsersCount();
					   }
					   else if(message.action == PresenceMessage.Action.update)
					   {
						   updateUsersCount();
					   }
					   });
				   }
				});
				
				
				// The listener runs on every state change, so channelAttached flips back to false
				// on detach, suspend or failure.
				dataSingleton.getInstance().channelWaitingRoom.on(channelStateListener = new ChannelStateListener() {
					
					@Override
					public void onChannelStateChanged(ChannelStateListener.ChannelStateChange stateChange) {
						if(stateChange.current == ChannelState.attached) //订阅成功
						{
							channelAttached = true;
						}
						else
						{
							channelAttached = false;
						}
					}
				});
				
				// Restarts the periodic refresh on every successful setup, cancelling any previous
				// task.
				startTimer();
				
			} catch (AblyException e) {
				e.printStackTrace();
			}
	 }

	 /**
	  * Timestamp is in whole seconds: 1234567 ms divided by 1000 gives 1234, using long division.
	  * Both id and patient_id carry the current HCP id, and type is "hcp".
	  */
	 public Map<String, Object> getJoinMessage(){

		Map<String, Object> waiting_room = new HashMap<>();
		waiting_room.put("message", "");
		waiting_room.put("timestamp", System.currentTimeMillis() / 1000);

		Map<String, Object> stateData = new HashMap<>();
		stateData.put("waiting_room", waiting_room);

		stateData.put("name", dataSingleton.getInstance().currentHCP.name);
		stateData.put("id", dataSingleton.getInstance().currentHCP.id);
		stateData.put("patient_id", dataSingleton.getInstance().currentHCP.id);
		stateData.put("type", "hcp");
		stateData.put("hcps", dataSingleton.getInstance().hcpsArray);
		stateData.put("pcp", dataSingleton.getInstance().primaryHCP);
		stateData.put("version", dataSingleton.getInstance().getAppVersion());
		stateData.put("deviceVersion", Build.VERSION.RELEASE);
		stateData.put("model", dataSingleton.getInstance().getDeviceName());
		stateData.put("device", "android");

		return stateData;
	}
	 
	 /**
	  * Publishes {type: "waiting-room", body: {type: "start_chat", user: {id: HCP id}, patient:
	  * {id: user_id}}} under the event name "start_chat" on channelPublish; a failure is only
	  * logged.
	  */
	 private void publishStartChat(String user_id)
		{
			Map<String , Object> user = new HashMap<String, Object>();
			user.put("id", dataSingleton.getInstance().currentHCP.id);

			 Map<String , Object> patient = new HashMap<String, Object>();
			 patient.put("id", user_id);

			Map<String , Object> data = new HashMap<String, Object>();
			data.put("type", "start_chat");
			data.put("user", user);
			data.put("patient", patient);

			Map<String , Object> postMessage = new HashMap<String, Object>();
			postMessage.put("type", "waiting-room");
			postMessage.put("body", data);

		     try {
			        dataSingleton.getInstance().channelPublish.publish("start_chat", dataSingleton.getInstance().encodeHash(postMessage));
		         
		     } catch (AblyException e) {
		         e.printStackTrace();
		         
		         	Log.e("==start_chat===","===start_chat From HCP===="+e.getMessage());
		     }
		}
	 
	 /**
	  * Reads presence synchronously from the channel, tallies patients and other members, parses
	  * each patient's payload into a WaitingRoomMember, sorts, then refreshes the list on the UI
	  * thread.
	  */
	 private void updateUsersCount()
	     {

		    if(dataSingleton.getInstance().channelWaitingRoom == null)
		    	return;

			try {

				// Before a successful enter there is nothing to read, so only the spinner is
				// cleared.
				if(!connected)
				{
					if(swipeRefresh.isRefreshing())
					 {
						 swipeRefresh.setRefreshing(false);
					 }

					return;
				}

				PresenceMessage[] arrParticipants = dataSingleton.getInstance().channelWaitingRoom.presence.get();

				// An empty or missing presence set returns early without clearing patients or the
				// counts, so the previous rows stay on screen.
				if(arrParticipants == null || arrParticipants.length == 0)
				{
					if(swipeRefresh.isRefreshing())
					 {
						 swipeRefresh.setRefreshing(false);
					 }

					return;
				}

				numberHCPInRoom = 0;

				numberPatsInRoom = 0;

				patients.clear();
				
				if(swipeRefresh.isRefreshing())
				 {
					 swipeRefresh.setRefreshing(false);
				 }
				
				for (int i = 0; i < arrParticipants.length; i++) {

					PresenceMessage message = arrParticipants[i];
					String clientID = message.clientId;
					 
					
					// Case-insensitive match: a client id of "Patient-12" counts as a patient,
					// "hcp-5" as an HCP.
					if(clientID.toLowerCase().contains("patient"))
						numberPatsInRoom++;
					else
						numberHCPInRoom++;

					// Only patient members are parsed into list rows.
					if(!clientID.toLowerCase().contains("patient"))
						continue;

					try {
						// A payload missing any required key throws JSONException; that member is
						// skipped but has already been counted above.
						JSONObject data = new JSONObject(message.data.toString());

						String user_id = data.getString("id");
						final String name = data.getString("name");
						final String msg = data.getJSONObject("waiting_room").getString("message");
						final Double timestamp = data.getJSONObject("waiting_room").getDouble("timestamp");

						WaitingRoomMember member = new WaitingRoomMember();

						member.userId = user_id;

						member.message = msg;

						member.name = name;

						member.timestamp = timestamp;

						JSONArray hcps = data.getJSONArray("hcps");

						// Stays "NEW PATIENT" unless some hcps entry has is_primary true; if
						// several do, the last one in the array wins.
						member.primaryhcp ="NEW PATIENT";

						if(hcps == null)
						{
							patients.add(member);
							continue;
						}

						for (int k = 0; k < hcps.length(); ++k) {
							JSONObject hcp = hcps.getJSONObject(k);
							boolean is_primary = hcp.getBoolean("is_primary");
							final String hcpName = hcp.getString("name");

							if(is_primary)
								member.primaryhcp= hcpName;
						}

						patients.add(member);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Ascending by join timestamp, so a member with 100.0 is listed above one with
				// 250.0, giving earliest arrivals first.
				Collections.sort(patients, new Comparator<WaitingRoomMember>() {

					@Override
					public int compare(WaitingRoomMember v1, WaitingRoomMember v2) {
						return v1.timestamp.compareTo(v2.timestamp);
					}
				});

				

				// Posted to the UI thread because the adapter and views may only be touched there.
				parentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
						
						
						// The subtitle shows only when no patient rows were built.
						if(patients.size()>0)
						{
							view.findViewById(R.id.subtitle).setVisibility(View.GONE);
						}
						else
						{
							view.findViewById(R.id.subtitle).setVisibility(View.VISIBLE);
						}
					}
				});

			} catch (AblyException e) {
				e.printStackTrace();
			}
	     }
	   
	 /**
	  * Cancels the current task and schedules a new one that fires at once, then every 10000 ms;
	  * the Timer itself is kept for reuse.
	  */
	 private void startTimer() {
		 if(timerTask!=null) //取消原来的定时器
			 timerTask.cancel();
		 
		 timerTask = new TimerTask() {
				
				@Override
				public void run() {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							timerRefresh();
						}
					});
					
				}
			};
		mTimer.scheduleAtFixedRate(timerTask, 0, 10000);
		}
	 
	 @Override
		public void onStart() {
			super.onStart();

			// Runs an immediate refresh, which returns quickly when the fragment is not yet
			// connected.
			timerRefresh();
			
			// Enters the waiting room again only if this fragment never completed a presence
			// enter; otherwise restarts the periodic refresh that onStop cancelled.
			if(connected==false)
			{
				enterWaitingRoom();
			}
			else
			{
				startTimer();
			}
		}
	 
	 @Override
	    public void onStop() {
	        super.onStop();
	        
	        // Only the task is cancelled; mTimer stays alive so onStart can schedule a new task on
	        // it.
	        if(timerTask!=null) //取消原来的定时器
				 timerTask.cancel();
	 }
	 /**
	  * The adapter wraps the shared patients list; taps on a row are handled inside the adapter's
	  * getView.
	  */
	 private void setupViews() {
	        adapter = new Adapter(parent,R.layout.list_doctors_item, patients);
	        listView.setAdapter(adapter);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	WaitingRoomMember member = patients.get(position);
				}
			});
	 }
	 
	 /**
	  * Inflates a new row on every getView call and does not reuse convertView.
	  */
	 public class Adapter extends ArrayAdapter<WaitingRoomMember> {
	        Context context;
	        int LayoutResourceId;
			ArrayList<WaitingRoomMember> data = null;
			ImageLoader imageLoader = ImageLoader.getInstance();
	     
	        public Adapter(Context context, int resource, ArrayList<WaitingRoomMember> data) {
	            super(context, resource,data);
	            this.context = context;
	            LayoutResourceId = resource;
	            this.data = data;
	        }
	        @Override
			public View getView(int position, View convertView, ViewGroup parent) {
	        	
	        	final WaitingRoomMember member = data.get(position);
	        	LayoutInflater inflater = ((Activity) context).getLayoutInflater();
	        	View row = inflater.inflate(R.layout.list_waitingroom_item, parent, false);

	        	// Rows at odd positions get a grey background and rows at even positions white,
	        	// giving alternating stripes.
	        	if(position%2 != 0)
	        		row.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#F0F0F0"));
	        	else
	        		row.findViewById(R.id.back).setBackgroundColor(Color.parseColor("#ffffff"));
	        	
	        	TextView txtName  = (TextView)row.findViewById(R.id.field1);
	        	TextView txtTitle1  = (TextView)row.findViewById(R.id.field2);
	        	TextView txtTitle2  = (TextView)row.findViewById(R.id.field3);
	        	
	        	final Button action = (Button)row.findViewById(R.id.action);
	        	action.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						 // The start_chat message is published before the chat screen opens.
						 publishStartChat(member.userId);
						 
						 
						 timerRefresh();
						 
						 Intent intent = new Intent(parentActivity, ChatActivity.class);
						
						 // For HCP id 7 and patient 42 this gives "room:h7p42".
						 String roomid = "room:" + "h" + dataSingleton.getInstance().currentHCP.id + "p" + member.userId;
						
					     intent.putExtra("room", roomid);
						 startActivity(intent);
					}
				});
				
				View row_layout = row.findViewById(R.id.back); 
					
				final ArrayList<String> doctor_ids = new ArrayList<>();
					
				
				row_layout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
        		
						// Opens the patient's profile for member.userId and adds it to the back
						// stack so Back returns here.
						WaitingRoomTableFragment.this.parent.replaceFragmentAddBackstack(new PatientProfileFragment(member.userId, true));
				} 
				});
					
	        	
	        	// The name is followed by a bold yellow arrow, rendered through Html.fromHtml
	        	// below.
	        	String strInfo = member.name+ " <b><big><font color='#f4e226'>\u279e</font></big></b>";
	        	
	        	txtTitle1.setText(""+member.primaryhcp);
	        	txtTitle2.setText(""+member.message);
	        	txtName.setText(Html.fromHtml(strInfo));
	        	return row;
			}
	 }
	 
}
