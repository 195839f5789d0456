/*
 * Shows a pick list of need or skill categories and returns the chosen label to the activity that
 * launched it. The labels sit in six string arrays, each feeding one grid, under two collapsible
 * groups: online (chat, game, custom) and offline (entertainment, sport, tour). Tapping a group
 * header shows or hides its three sub-headers, and tapping a sub-header shows or hides its grid;
 * the int fields record each open or closed state. Picking an ordinary label ends the screen with
 * result code 100 and extras "result" and "isLine". Picking the last entry of a grid, or the
 * skills header, opens CoutomSkills instead, and onActivityResult forwards its answer the same
 * way.
 */
package com.obderia.needandskills;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.method.BaseActivity;
import com.obderia.method.OfenMethod;

/**
 * 需求分类列表
 */
public class NeedProject extends BaseActivity implements View.OnClickListener{
	
	private LinearLayout llBack;
	private TextView tvTitle,tvOnline,tvOffLine;
	private GridView gvChat,gvGame,gvCoutom,gvEntertainment,gvSport,gvTour;
	private ImageView ivOnline,ivOffline,ivchat,ivGame,ivCoutom,ivEntertainment,ivSport,ivTour;
	private RelativeLayout rlSkills,rlOnline,rlOffline,rlChat,rlGame,rlCoutom,rlEntertainment,rlSport,rlTour;
	
	private NeedTypeAdapter chatAdapter,gameAdapter,tourAdapter,SportAdapter,EntertainmentAdapter,coutomAdapter;

	String[] chat = new String[]{"情感倾诉","真心话大冒险","教你追女孩","恋爱技巧",
	                             "出气筒","心里咨询","秘密倾听","自定义其他"};
	String[] game = new String[]{"LOL","剑灵","魔兽","星际争霸","DOTA","三国杀","炉石传说",
	                             "自定义其他"};
	String[] coutom = new String[]{"早晚请安","你问我答","照片秀","定制女友","定制男友",
	                               "讲笑话","角色扮演","自定义其他"};
	String[] entertainment = new String[]{"陪看电影","陪泡吧","陪聚会","陪逛街购物","陪唱歌",
	                                      "陪吃宵夜","夜蒲达人","自定义其他"};
	String[] sport = new String[]{"健身","舞蹈","球类运动","户外运动","钓鱼",
	                              "陪跑步","健身房运动","自定义其他"};
	String[] tour = new String[]{"伴游","导游","当地导游","伴游拍照","陪伴旅游",
	                            "自定义其他"};
	
	/**
	 * Toggle flags, one per header: 1 means closed and 0 means open, so the first tap on any
	 * header takes the showing branch and flips the flag to 0.
	 */
	int online=1,offline=1,CHAT=1,GAME=1,COUTOM=1,EN=1,SPORT=1,TOUR=1;
	
	/**
	 * Label most recently picked, written by every grid click and again by onActivityResult before
	 * it is returned.
	 */
	String name = "";
	
	@Override
	protected void findViewById() {
		// The layout must be set before the lookups below, or findViewById would find none of
		// these views.
		setContentView(R.layout.need_project);
		llBack = ((LinearLayout) findViewById(R.id.np_ll_back));
		tvTitle = ((TextView) findViewById(R.id.np_tv_title));
		tvOnline = ((TextView) findViewById(R.id.np_tv_online));
		tvOffLine = ((TextView) findViewById(R.id.np_tv_offline));
		rlSkills = ((RelativeLayout) findViewById(R.id.np_rl_skills));

		rlOnline = ((RelativeLayout) findViewById(R.id.np_rl_onlone));
		rlOffline = ((RelativeLayout) findViewById(R.id.np_rl_offlone));
		rlChat = ((RelativeLayout) findViewById(R.id.np_rl_chat));
		rlGame = ((RelativeLayout) findViewById(R.id.np_rl_game));
		rlCoutom = ((RelativeLayout) findViewById(R.id.np_rl_coutom));
		rlEntertainment = ((RelativeLayout) findViewById(R.id.np_rl_entertainment));
		rlSport = ((RelativeLayout) findViewById(R.id.np_rl_sport));
		rlTour = ((RelativeLayout) findViewById(R.id.np_rl_tour));
		
		// The back button and every header share this activity as listener, and onClick tells them
		// apart by view id.
		llBack.setOnClickListener(this);
		rlSkills.setOnClickListener(this);
		rlOnline.setOnClickListener(this);
		rlOffline.setOnClickListener(this);
		rlChat.setOnClickListener(this);
		rlGame.setOnClickListener(this);
		rlCoutom.setOnClickListener(this);
		rlEntertainment.setOnClickListener(this);
		rlSport.setOnClickListener(this);
		rlTour.setOnClickListener(this);
		
		// The launching intent must carry a NEEDANDSKILL string extra; "skill" selects the skill
		// wording and any other value selects the need wording, while the grid labels stay the
		// same.
		if(this.getIntent().getExtras().getString("NEEDANDSKILL").equals("skill")){
			tvTitle.setText("技能项目");
			tvOnline.setText("线上技能");
			tvOffLine.setText("线下技能");
		}else{
			tvTitle.setText("需求分类");
			tvOnline.setText("线上需求");
			tvOffLine.setText("线下需求");
		}
		
		ivOnline = (ImageView) findViewById(R.id.np_iv_onlone);
		ivOffline = (ImageView) findViewById(R.id.np_iv_offlone);
		ivchat = (ImageView) findViewById(R.id.np_iv_chat);
		ivGame = (ImageView) findViewById(R.id.np_iv_game);
		ivCoutom = (ImageView) findViewById(R.id.np_iv_coutom);
		ivEntertainment = (ImageView) findViewById(R.id.np_iv_entertainment);
		ivSport = (ImageView) findViewById(R.id.np_iv_sport);
		ivTour = (ImageView) findViewById(R.id.np_iv_tour);
		
		gvChat = (GridView) findViewById(R.id.np_gv_chat);
		gvGame = (GridView) findViewById(R.id.np_gv_game);
		gvCoutom = (GridView) findViewById(R.id.np_gv_custom);
		gvEntertainment = (GridView) findViewById(R.id.np_gv_entertainment);
		gvSport = (GridView) findViewById(R.id.np_gv_sport);
		gvTour = (GridView) findViewById(R.id.np_gv_tour);
		
		//初始化线上需求
		chatAdapter = new NeedTypeAdapter(NeedProject.this, chat);
		// Each grid gets its own adapter over its own array, so a click position indexes that same
		// array.
		gvChat.setAdapter(chatAdapter);
		// Called after setAdapter so the helper receives the grid with its items already attached.
		OfenMethod.setGridViewHeightBasedOnChildren(gvChat);
		gvChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// position indexes the array shown in this grid, so position 7 here is "自定义其他",
				// the last chat entry, which leads to the custom screen instead of returning.
				name = chat[position];
				if(name.equals("自定义其他")){
					// "0" tags labels from the online grids; the offline grids send "1" and the
					// skills header sends "3".
					intent.putExtra("isLine", "0");
					intent.setClass(NeedProject.this, CoutomSkills.class);
					// Request code 104; onActivityResult switches on the result code, not on this
					// request code.
					startActivityForResult(intent, 104);
				}else{
					intent.putExtra("result", name);
					intent.putExtra("isLine", "0");
					// Result code 100 carries the label and its online or offline tag back to the
					// caller, and finish closes this screen so the caller receives them.
					setResult(100, intent);
					finish();
				}
			}
		});
		gameAdapter = new NeedTypeAdapter(NeedProject.this, game);
		gvGame.setAdapter(gameAdapter);
		OfenMethod.setGridViewHeightBasedOnChildren(gvGame);
		// Same return path as the chat grid, reading the game array and tagging the label as
		// online.
		gvGame.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				name = game[position];
				Intent intent = new Intent();
				if(name.equals("自定义其他")){
					intent.putExtra("isLine", "0");
					intent.setClass(NeedProject.this, CoutomSkills.class);
					startActivityForResult(intent, 104);
				}else{
					intent.putExtra("result", name);
					intent.putExtra("isLine", "0");
					setResult(100, intent);
					finish();
				}
			}
		});
		coutomAdapter = new NeedTypeAdapter(NeedProject.this, coutom);
		gvCoutom.setAdapter(coutomAdapter);
		OfenMethod.setGridViewHeightBasedOnChildren(gvCoutom);
		// Same return path, reading the custom array, still tagged online.
		gvCoutom.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				name = coutom[position];
				Intent intent = new Intent();
				if(name.equals("自定义其他")){
					intent.putExtra("isLine", "0");
					intent.setClass(NeedProject.this, CoutomSkills.class);
					startActivityForResult(intent, 104);
				}else{
					intent.putExtra("result", name);
					intent.putExtra("isLine", "0");
					setResult(100, intent);
					finish();
				}
			}
		});
		
		//初始化线下需求
		EntertainmentAdapter = new NeedTypeAdapter(NeedProject.this, entertainment);
		gvEntertainment.setAdapter(EntertainmentAdapter);
		OfenMethod.setGridViewHeightBasedOnChildren(gvEntertainment);
		// From here the offline grids use the same flow, but tag labels with "1".
		gvEntertainment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				name = entertainment[position];
				Intent intent = new Intent();
				if(name.equals("自定义其他")){
					intent.putExtra("isLine", "1");
					intent.setClass(NeedProject.this, CoutomSkills.class);
					startActivityForResult(intent, 104);
				}else{
					intent.putExtra("result", name);
					intent.putExtra("isLine", "1");
					setResult(100, intent);
					finish();
				}
			}
		});
		SportAdapter = new NeedTypeAdapter(NeedProject.this, sport);
		gvSport.setAdapter(SportAdapter);
		OfenMethod.setGridViewHeightBasedOnChildren(gvSport);
		// Sport grid, same offline flow.
		gvSport.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				name = sport[position];
				Intent intent = new Intent();
				if(name.equals("自定义其他")){
					intent.putExtra("isLine", "1");
					intent.setClass(NeedProject.this, CoutomSkills.class);
					startActivityForResult(intent, 104);
				}else{
					intent.putExtra("result", name);
					intent.putExtra("isLine", "1");
					setResult(100, intent);
					finish();
				}
			}
		});
		tourAdapter = new NeedTypeAdapter(NeedProject.this, tour);
		gvTour.setAdapter(tourAdapter);
		OfenMethod.setGridViewHeightBasedOnChildren(gvTour);
		// Tour grid, same offline flow; its array has six entries, so its custom entry is at
		// position 5.
		gvTour.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				name = tour[position];
				Intent intent = new Intent();
				if(name.equals("自定义其他")){
					intent.putExtra("isLine", "1");
					intent.setClass(NeedProject.this, CoutomSkills.class);
					startActivityForResult(intent, 104);
				}else{
					intent.putExtra("result", name);
					intent.putExtra("isLine", "1");
					setResult(100, intent);
					finish();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Each case either leaves, opens the custom screen, or flips one open/closed flag along
		// with its arrow image and the visibility of the views under it.
		switch (v.getId()) {
		case R.id.np_ll_back:
			backActivity();
			break;
		case R.id.np_rl_skills:
			Intent intent = new Intent();
			// The skills header skips the grids and goes straight to the custom screen, tagged
			// "3".
			intent.putExtra("isLine", "3");
			intent.setClass(NeedProject.this, CoutomSkills.class);
			startActivityForResult(intent, 104);
			break;
		case R.id.np_rl_onlone:
			// Closing the online group hides its sub-headers and grids and resets their arrows to
			// down, but leaves CHAT, GAME and COUTOM as they were. For example, with chat open
			// (CHAT 0), closing and reopening the group leaves the chat grid hidden, and the next
			// tap on chat takes its hiding branch.
			if(online==0){
				ivOnline.setBackgroundResource(R.drawable.arrow_small_down);
				ivchat.setBackgroundResource(R.drawable.arrow_small_down);
				ivGame.setBackgroundResource(R.drawable.arrow_small_down);
				ivCoutom.setBackgroundResource(R.drawable.arrow_small_down);
				
				rlChat.setVisibility(View.GONE);
				rlGame.setVisibility(View.GONE);
				rlCoutom.setVisibility(View.GONE);
				
				gvChat.setVisibility(View.GONE);
				gvGame.setVisibility(View.GONE);
				gvCoutom.setVisibility(View.GONE);
				
				online = 1;
			}else{
				// Opening the group shows only the three sub-headers; their grids keep whatever
				// visibility they had.
				ivOnline.setBackgroundResource(R.drawable.arrow_small_up);
				ivchat.setBackgroundResource(R.drawable.arrow_small_down);
				ivGame.setBackgroundResource(R.drawable.arrow_small_down);
				ivCoutom.setBackgroundResource(R.drawable.arrow_small_down);
				
				rlChat.setVisibility(View.VISIBLE);
				rlGame.setVisibility(View.VISIBLE);
				rlCoutom.setVisibility(View.VISIBLE);
				
				online = 0;
			}
			break;
			
		case R.id.np_rl_chat:
			// Per-grid toggle: the arrow and grid visibility follow the flag, which alternates 1,
			// 0, 1 with each tap.
			if(CHAT==0){
				ivchat.setBackgroundResource(R.drawable.arrow_small_down);
				gvChat.setVisibility(View.GONE);
				CHAT = 1;
			}else{
				ivchat.setBackgroundResource(R.drawable.arrow_small_up);
				gvChat.setVisibility(View.VISIBLE);
				CHAT = 0;
			}
			break;
			
		case R.id.np_rl_game:
			if(GAME==0){
				ivGame.setBackgroundResource(R.drawable.arrow_small_down);
				gvGame.setVisibility(View.GONE);
				GAME = 1;
			}else{
				ivGame.setBackgroundResource(R.drawable.arrow_small_up);
				gvGame.setVisibility(View.VISIBLE);
				GAME = 0;
			}
			break;
			
		case R.id.np_rl_coutom:
			if(COUTOM==0){
				ivCoutom.setBackgroundResource(R.drawable.arrow_small_down);
				gvCoutom.setVisibility(View.GONE);
				COUTOM = 1;
			}else{
				ivCoutom.setBackgroundResource(R.drawable.arrow_small_up);
				gvCoutom.setVisibility(View.VISIBLE);
				COUTOM = 0;
			}
			break;
			
		case R.id.np_rl_offlone:
			// Offline group toggle, with the same rules and flag behaviour as the online group
			// above.
			if(offline==0){
				ivOffline.setBackgroundResource(R.drawable.arrow_small_down);
				ivEntertainment.setBackgroundResource(R.drawable.arrow_small_down);
				ivSport.setBackgroundResource(R.drawable.arrow_small_down);
				ivTour.setBackgroundResource(R.drawable.arrow_small_down);
				
				rlEntertainment.setVisibility(View.GONE);
				rlSport.setVisibility(View.GONE);
				rlTour.setVisibility(View.GONE);
				gvEntertainment.setVisibility(View.GONE);
				gvSport.setVisibility(View.GONE);
				gvTour.setVisibility(View.GONE);
				
				offline = 1;
			}else{
				ivOffline.setBackgroundResource(R.drawable.arrow_small_up);
				ivEntertainment.setBackgroundResource(R.drawable.arrow_small_down);
				ivSport.setBackgroundResource(R.drawable.arrow_small_down);
				ivTour.setBackgroundResource(R.drawable.arrow_small_down);
				
				rlEntertainment.setVisibility(View.VISIBLE);
				rlSport.setVisibility(View.VISIBLE);
				rlTour.setVisibility(View.VISIBLE);
				
				offline = 0;
			}
			break;
			
		case R.id.np_rl_entertainment:
			// The entertainment, sport and tour toggles repeat the chat toggle pattern with their
			// own flags.
			if(EN==0){
				ivEntertainment.setBackgroundResource(R.drawable.arrow_small_down);
				gvEntertainment.setVisibility(View.GONE);
				EN = 1;
			}else{
				ivEntertainment.setBackgroundResource(R.drawable.arrow_small_up);
				gvEntertainment.setVisibility(View.VISIBLE);
				EN = 0;
			}
			break;
			
		case R.id.np_rl_sport:
			if(SPORT==0){
				ivSport.setBackgroundResource(R.drawable.arrow_small_down);
				gvSport.setVisibility(View.GONE);
				SPORT = 1;
			}else{
				ivSport.setBackgroundResource(R.drawable.arrow_small_up);
				gvSport.setVisibility(View.VISIBLE);
				SPORT = 0;
			}
			break;
			
		case R.id.np_rl_tour:
			if(TOUR==0){
				ivTour.setBackgroundResource(R.drawable.arrow_small_down);
				gvTour.setVisibility(View.GONE);
				TOUR = 1;
			}else{
				ivTour.setBackgroundResource(R.drawable.arrow_small_up);
				gvTour.setVisibility(View.VISIBLE);
				TOUR = 0;
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 104 is handled; any other code, including a cancelled custom screen,
		// leaves this screen open with nothing returned.
		super.onActivityResult(requestCode, resultCode, data);
		String isLine = "";
		switch (resultCode) {
		case 104:
			// Code 104 assumes data carries extras holding "result" and "isLine".
			name = data.getExtras().getString("result");
			isLine = data.getExtras().getString("isLine");
			// Both the literal text "null" and an empty label count as no choice, so this screen
			// stays open for another pick.
			if(!name.equals("null")){
				if(name.length()>0){
					Intent intent = new Intent();
					intent.putExtra("result", name);
					intent.putExtra("isLine", isLine);
					// Relays the custom label with the same code 100 and with the isLine value the
					// custom screen sent back.
					setResult(100, intent);
					finish();
				}
			}
			
			break;

		default:
			break;
		}
		
	}
}
