/*
 * Collects a comment text, three star ratings and an anonymity flag, and posts them as a remark
 * for the UID and RecordId given to the constructor. Each rating change recomputes a weighted
 * overall score that is shown live. Confirm checks the text length, then sends the request on a
 * background thread. The reply goes through the handler to the thread that built the dialog, where
 * it is parsed as JSON; status "1" reports "1" to the listener. Cancel reports "0". The listener
 * must be set through setDoSListen before either button is used.
 */
package com.zalbetix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.EasyToolForMap;

import java.util.HashMap;

/**
 * 评论的Dialog
 */
public class DialogComment extends Dialog {

	private Context mContext=null;
	private String title="";

	private Button btnSure=null;//确定按钮
	private Button btCancel=null;//取消按钮
	private ListView lv;
	private EditText etDoS=null;
	private CheckBox cbAnonymous;
	private final int DOS_OPER=1;

	private ICommentDialogListen IListen=null;
	private RatingBar rbSame;
	private RatingBar rbRural;
	private RatingBar rbTime;
	/**
	 * Sent as the NameHide parameter; checking the anonymous box sets "0", and unchecking it sets
	 * "1".
	 */
	private String blAnonymous="1";//1显示公开,0匿名模式不显示
	private TextView tvCountVal;
	/**
	 * These three hold the latest ratings only for the live total; submit reads the bars directly
	 * instead.
	 */
	private float starTime=(float) 0;
	private float starSame=(float) 0;
	private float starRural=(float) 0;
	private String UID;
	private String RecordId;

	public DialogComment(Context context){
		super(context);
		this.mContext =context;
	}
	/**
	 * 
	 * @param context
	 * @param theme
	 * @param title
	 */
	public DialogComment(Context context, int theme, String title){
		super(context,theme);
		this.title = title;
		this.mContext =context;
	}
	
	public DialogComment(Context context, String UID, String RecordId,int theme){
		super(context,theme);
		this.mContext =context;
		this.UID = UID;
		this.RecordId = RecordId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_comment);

		btnSure =(Button) findViewById(R.id.dialog_continue_time_btn_sure);
		btCancel=(Button) findViewById(R.id.dialog_continue_time_btn_cancel);
		etDoS=(EditText) findViewById(R.id.dialog_dos_content);
		rbTime=(RatingBar) findViewById(R.id.ia_rb_time);
		rbSame=(RatingBar) findViewById(R.id.ia_rb_same);
		rbRural=(RatingBar) findViewById(R.id.ia_rb_qf);
		cbAnonymous=(CheckBox) findViewById(R.id.dialog_comment_cb_anonymous);
		tvCountVal=(TextView) findViewById(R.id.dialog_comment_tv_count_val);
		
		listenerClick();
		
		/**
		 * 勾选框监听实现
		 */
		cbAnonymous.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					blAnonymous="0";
				} else {
					blAnonymous="1";
				}
			}
		});

		/**
		 * 设置时间评分监听
		 */
		rbTime.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				starTime=rating;
				setCountVal();
			}
		});
		/**
		 * 设置感觉评分监听
		 */
		rbSame.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				starSame=rating;
				setCountVal();
			}
		});
		/**
		 * 设置气氛评分监听
		 */
		rbRural.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				starRural=rating;
				setCountVal();
			}
		});

	}
	/**
	 * 评论总体的评分
	 */
	private void setCountVal(){
		// The weights sum to 1, so the total stays within the star range; for example, rural 5,
		// same 4 and time 3 give 2.0+1.2+0.9, shown as 4.1.
		float countVal=(float) (starRural*0.4+starSame*0.3+starTime*0.3);
		tvCountVal.setText(String.valueOf(countVal));
	}

	/**
	 * 按钮侦听
	 */
	private void listenerClick(){
		btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String DoSContent=etDoS.getText().toString();
				// The casts drop any half star, so a rating of 3.5 is sent as 3.
				int flTime=(int) rbTime.getRating();
				int flSame=(int) rbSame.getRating();
				int flRural=(int) rbRural.getRating();
				// Text of fewer than 6 characters only shows a toast, and nothing is sent.
				if (DoSContent.length()<6) {
					Toast.makeText(mContext, "评论内容长度不小于5个字", Toast.LENGTH_LONG).show();
				} else {
					sureComment(flTime, flSame, flRural, DoSContent, blAnonymous);
				}


			}
		});
		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				IListen.sureListen("0");
			}
		});
	}
	private void sureComment(final int flTime, final int flSame, final int flRural, final String DoSContent, final String blAnon){
		// The blocking HTTP post runs off the thread that owns the views, and its result comes
		// back through the handler.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url=BasicString.baseUrl2+"MeetRemarks";//请求地址
				HashMap<String, String> params = new HashMap<String, String>();  

				params.put("uid", UID);
				params.put("MeetId", RecordId);
				params.put("content",DoSContent);
				params.put("TimeStar", String.valueOf(flTime));
				params.put("FeelStar", String.valueOf(flSame));
				params.put("MixStar", String.valueOf(flRural));
				params.put("NameHide", String.valueOf(blAnon));


				// Stays empty if sending throws, so the handler still gets a message and no
				// notification is made unless the parse yields status "1".
				String returnStr="";
				// If ConfigMap throws, params keeps the unconfigured map and is sent as it is.
				try {
					params = EasyToolForMap.ConfigMap(params,true, UID);
				} catch (Exception e) {

				}
				try {
					returnStr = HttpPostMethod.sendPost(url, params, mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is delivered on the handler's looper thread, so the toasts and
				// listener calls that follow run there.
				Message msg = handler.obtainMessage();
				msg.what = DOS_OPER;
				msg.obj = returnStr;

				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * With no looper given, the handler binds to the looper of the thread that constructs the
	 * dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOS_OPER:
				String returnTime = msg.obj.toString();
				HashMap<String, Object> dataMap = null;
				try {
					dataMap = JsonTool.parseJson(returnTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Expects a "status" key; a missing result or key counts as not "1".
				// Only status "1" notifies the listener, with "1"; any other status shows the
				// server's msg text, if there is one.
				if (dataMap != null && "1".equals(dataMap.get("status"))) {
					Toast.makeText(mContext, "操作完成", Toast.LENGTH_SHORT).show();
					IListen.sureListen("1");
				} else {
					String mg=dataMap==null?null:(String)dataMap.get("msg");
					if (mg != null) {
						Toast.makeText(mContext, mg, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}

	};
	/**
	 * The listener receives "1" after a successful post and "0" when cancel is pressed.
	 */
	public void setDoSListen(ICommentDialogListen Ilisten){
		this.IListen=Ilisten;
	}
	/**
	 * 对话框的回调函数的接口
	 *
	 */
	public interface ICommentDialogListen {
		public void sureListen(String isSure);
	}

}
