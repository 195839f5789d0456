/*
 * Dialog asking the user to continue a timed chat. Confirming sends an OpenTalk request on a
 * background thread, and the reply comes back through handler on the thread that built the dialog.
 * Status "1" shows a success toast and reports "1" to the listener set by setIListen, while
 * cancelling reports "0". Any other status with a positive needPay opens AccountTopUp with preset
 * values; otherwise the server's msg text is shown. Only the third constructor sets UID and
 * userId, which the request uses.
 */
package im.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.EasyToolForMap;
import com.obderia.my.AccountTopUp;

import java.util.HashMap;

/**
 * 自定义dialog
 *
 */
public class DialogContinueTime extends Dialog {
	
	private Context mContext = null;
	private String title = "";
	private Button btnSure = null; 
	private Button btCancel = null;
	
	private ListView lv;
	
	/**
	 * Receives "1" after a successful purchase and "0" on cancel; both paths call it directly, so
	 * setIListen must run before either button can be pressed.
	 */
	private IDialogContinuexTimeListen timeListen = null; 
	
	/**
	 * Message code that links the background request to its case in handler.
	 */
	private final int OPEN_TALK = 1;

	private String UID;
	private String userId;
	
    public DialogContinueTime(Context context) {
        super(context);
        mContext = context;
    }
    
    public DialogContinueTime(Context context,int theme,String title) {
        super(context, theme);
        this.title = title;    
        mContext = context;
    }
    
    
    /**
     * Constructor for dialogs that send requests: userId becomes the userid parameter and UID goes
     * to EasyToolForMap.ConfigMap.
     */
    public DialogContinueTime(Context context,String UID,String userId,int theme) {
        super(context, theme);  
        mContext = context;
        this.UID = UID;
        this.userId = userId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons exist only after the layout is set, so listeners are attached here and not
        // in a constructor.
        setContentView(R.layout.dialog_continue_time);
        btnSure = (Button)this.findViewById(R.id.dialog_continue_time_btn_sure);
        btCancel = (Button)this.findViewById(R.id.dialog_continue_time_btn_cancel);
        listenerClick();
    }

	private void listenerClick() {

    	btnSure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				OpenTalk();
			}
		});
    	btCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Reports the choice but does not dismiss the dialog itself.
				timeListen.getChoose("0");

			}
		});	
	}
    
	/**
	 * The network call runs off the UI thread, and its raw reply is passed to handler as a Message
	 * with what set to OPEN_TALK.
	 */
	private void OpenTalk(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "OpenTalk";
				HashMap<String, String> params  = new HashMap<String, String>();
				params.put("userid", userId);
				try {
					// If ConfigMap throws, the request still goes out with the original params.
					params = EasyToolForMap.ConfigMap(params,true,UID);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// Stays empty if sendPost throws, so handler still receives a message.
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = OPEN_TALK;
				msg.obj = returnStr;
				msg.sendToTarget();	
			}
		}).start();
	}
	 
    public void setIListen(IDialogContinuexTimeListen listen){
    	this.timeListen = listen;
    }
	   public interface IDialogContinuexTimeListen{
		   void getChoose(String choose);
	   }
	   
		/**
		 * Built when the dialog is constructed, so it runs on that thread's Looper, and the toasts
		 * and startActivity happen there.
		 */
		Handler handler = new Handler() {
			        @Override
			        public void handleMessage(Message msg) {
			                switch (msg.what) {
			                case OPEN_TALK:
			                	String returnTime = msg.obj.toString();
			                	HashMap<String, Object> dataMap = JsonTool.parseJson(returnTime);
			                	// Example: status "1" leads to a success toast and the listener
			                	// gets "1"; any other status goes to the needPay check.
			                	if(((String) dataMap.get("status")).equals("1")){
			                		Toast.makeText(mContext, "购买成功", Toast.LENGTH_SHORT).show();
			                		timeListen.getChoose("1");

			                	}
			                	else{
			                		String needPay = (String) dataMap.get("needPay");
			                		try{
			                			// A missing or non-numeric needPay makes parseInt throw,
			                			// and the empty catch falls through to showing msg.
			                			Integer needPayInt = Integer.parseInt(needPay);
			                			// Example: needPay "5" opens top-up, and break leaves the
			                			// switch so msg is not shown; "0" falls through to msg.
			                			if(needPayInt > 0){
			                				Toast.makeText(mContext, "当前Y币不足，先进入充值界面充值", Toast.LENGTH_SHORT).show();
			                				Bundle bundle = new Bundle();
			        						// Both extras are fixed at "20", whatever the needPay
			        						// value.
			        						bundle.putString("topup_type", "20");
			        						bundle.putString("yb_value", "20");
			        						Intent intent = new Intent(mContext,
			        								AccountTopUp.class);
			        						intent.putExtras(bundle);
			        						mContext.startActivity(intent);
			                				break;
			                			}
			                		}
			                		catch(Exception e){
			                			
			                		}
			                		
			                		String mg = (String)dataMap.get("msg");

									Toast.makeText(mContext,mg, Toast.LENGTH_LONG).show();
				    			
			                	}
			                	break;
			                }
			        }
			};
    
}
