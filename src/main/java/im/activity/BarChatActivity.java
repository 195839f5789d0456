/*
 * Opens one conversation. The extras name the peer, and a missing nickname or user id is filled
 * from the row saved for that phone; that row becomes the first bubble. While the screen is open,
 * a receiver appends incoming messages whose phone matches the peer. send posts text on the
 * current connection, saves it through IMChatService and appends it. Bubbles are held only in this
 * screen's in-memory list.
 */
package im.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.BaseActivity;

import im.manager.XmppConnectionManager;
import im.service.IMChatService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面: the conversation with one user. Extras: "to" (the peer's JID, phone@service),
 * "Nickname", "userId", "userName" (the peer's phone), "picurl2" (the peer's head picture).
 * Shows the saved last message of this peer and the messages that IMChatService receives while
 * it is open; sends text over the logged-in connection.
 */
public class BarChatActivity extends BaseActivity implements View.OnClickListener {

	private String to;
	private String userName;
	private String nickname;
	private String userId;
	private String picurl2;
	/**
	 * The user's own id and head picture come from userInfo and go out as message properties.
	 */
	private String ownUserId;
	private String ownHead;

	private ListView listView;
	private EditText etMessage;
	private final ArrayList<String[]> messages = new ArrayList<String[]>();
	private ChatAdapter adapter;

	/**
	 * Made on the first send and kept while the connection stays the same one.
	 */
	private Chat chat;
	private XMPPConnection chatConnection;

	@Override
	protected void findViewById() {
		setContentView(R.layout.chat);
		// BuyTime passes only to, picurl2 and sex.
		Bundle b = getIntent().getExtras();
		// Extras must be present, and to must be present when userName is absent, since the phone
		// is then taken from it.
		to = b.getString("to");
		nickname = b.getString("Nickname");
		userId = b.getString("userId");
		userName = b.getString("userName");
		picurl2 = b.getString("picurl2");
		if (userName == null) {
			// parseName keeps the part before @, so name@host gives name.
			userName = StringUtils.parseName(to);
		}
		SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		ownUserId = sp.getString("OWN_USER_ID", "");
		ownHead = sp.getString("USER_HEAD", "");

		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.chat_bt_send).setOnClickListener(this);
		etMessage = (EditText) findViewById(R.id.chat_et_message);
		listView = (ListView) findViewById(R.id.chat_listview);
		adapter = new ChatAdapter();
		listView.setAdapter(adapter);

		// The value for this peer's phone is one JSON object holding a single message.
		String saved = getSharedPreferences("messageim", Context.MODE_PRIVATE).getString(userName, "");
		// A length over 1 skips the empty default; a row that does not parse is logged and the
		// list starts empty.
		if (saved.length() > 1) {
			try {
				JSONObject row = new JSONObject(saved);
				if (nickname == null) {
					nickname = row.optString("strName");
				}
				if (userId == null) {
					userId = row.optString("userId");
				}
				// A send value of 1 marks the user's own message, so that row lands on the right
				// side.
				add(row.optString("strContent"), row.optString("strTime"),
						"1".equals(row.optString("send")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		TextView tvName = (TextView) findViewById(R.id.to_chat_name);
		// Falls back to the phone when neither the extras nor the saved row gave a nickname.
		tvName.setText(nickname != null && nickname.length() > 0 ? nickname : userName);

		IntentFilter filter = new IntentFilter(IMChatService.ACTION_NEW_MESSAGE);
		// The export flag exists from API 33; not exported means broadcasts from other apps do not
		// reach this receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in findViewById so the receiver does not outlive the screen.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.chat_bt_send:
			send();
			break;
		}
	}

	private void send() {
		String text = etMessage.getText().toString();
		// Only an empty box is ignored; text made of spaces is still sent.
		if (text.length() == 0) {
			return;
		}
		// After a new login this may be a different object, which the identity check below
		// detects.
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		try {
			// A new login makes a new connection; the chat is made again on it.
			if (chat == null || chatConnection != connection) {
				// No listener: incoming messages come through IMChatService.
				chat = connection.getChatManager().createChat(to, null);
				chatConnection = connection;
			}
			Message msg = new Message();
			msg.setBody(text);
			// The receiver shows these in its conversation list.
			msg.setProperty("userId", ownUserId);
			// strIcon is sent only when a head picture is stored, as a full address built on
			// PicUrl.
			if (ownHead.length() > 0) {
				msg.setProperty("strIcon", BasicString.PicUrl + ownHead);
			}
			chat.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.chat_send_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		// Taken only after a successful send, as epoch milliseconds in a string.
		String strTime = String.valueOf(System.currentTimeMillis());
		String strIcon = picurl2 != null && picurl2.length() > 0 ? BasicString.PicUrl + picurl2 : null;
		// The peer's details go with the row; the peer's picture is a full address, or null when
		// there is none.
		IMChatService.saveRow(this, userName, text, strTime, nickname, strIcon, userId, true);
		add(text, strTime, true);
		etMessage.setText("");
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts whose phone equals this peer are shown; all others are ignored here.
			if (userName.equals(intent.getStringExtra("phone"))) {
				add(intent.getStringExtra("strContent"), intent.getStringExtra("strTime"), false);
			}
		}
	};

	/** One bubble: text, time (epoch ms), "1" when sent by this user. */
	private void add(String content, String strTime, boolean send) {
		messages.add(new String[] { content, strTime, send ? "1" : "0" });
		adapter.notifyDataSetChanged();
		// Scrolls to the newest bubble.
		listView.setSelection(messages.size() - 1);
	}

	private class ChatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types, so a recycled row is reused only for bubbles on the same side.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return "1".equals(messages.get(position)[2]) ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String[] item = messages.get(position);
			// A row is inflated only when none is recycled, and a recycled one already has the
			// right side's layout.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						getItemViewType(position) == 1 ? R.layout.chatting_item_msg_text_right
								: R.layout.chatting_item_msg_text_left, parent, false);
			}
			((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(item[0]);
			((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(timeText(item[1]));
			return convertView;
		}
	}

	private static String timeText(String strTime) {
		try {
			// A time that is not a number is shown as it is, and null gives empty text.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(strTime)));
		} catch (Exception e) {
			return strTime;
		}
	}
}
