/*
 * Switches among three friend-list fragments in the ff_fragment container using three radio
 * buttons, starting on the first. Each showFragment call runs one transaction that hides any
 * existing fragments, then removes the old instance of the chosen tab and adds a fresh one. Every
 * switch therefore rebuilds that tab and reloads its data. The clicked button's text turns white
 * and the others take the protein color.
 */
package com.obderia.news;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;

import com.obderia.bars.R;
import com.umeng.analytics.MobclickAgent;

public class FriendFragment extends FragmentActivity implements View.OnClickListener {
	private RadioButton rbtn1, rbtn2, rbtn3;
	FragmentManager fm;
	FragmentAttention fragmentAttention;
	FragmentOrderFriend fragmentOrderFriend;
	FragmentMyAttention fragmentMyAttention;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state means no fragments are restored after
		// recreation; showFragment(1) builds the first tab again.
		super.onCreate(null);
		setContentView(R.layout.friend_fragment);
		fm = getSupportFragmentManager();
		init();
		showFragment(1);

	}

	private void init() {
		rbtn1 = (RadioButton) findViewById(R.id.ff_rb1);
		rbtn2 = (RadioButton) findViewById(R.id.ff_rb2);
		rbtn3 = (RadioButton) findViewById(R.id.ff_rb3);

		rbtn1.setOnClickListener(this);
		rbtn2.setOnClickListener(this);
		rbtn3.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// All three buttons are reset first, so only the clicked one ends up white.
		int bj = getResources().getColor(R.color.protein);
		int tc = getResources().getColor(R.color.white);
		rbtn1.setTextColor(bj);
		rbtn2.setTextColor(bj);
		rbtn3.setTextColor(bj);
		switch (v.getId()) {
		case R.id.ff_rb1:
			showFragment(1);
			rbtn1.setTextColor(tc);
			break;
		case R.id.ff_rb2:
			showFragment(2);
			rbtn2.setTextColor(tc);
			break;
		case R.id.ff_rb3:
			showFragment(3);
			rbtn3.setTextColor(tc);
			break;
		default:
			break;
		}

	}

	/**
	 * A value other than 1, 2 or 3 only hides the existing fragments and commits.
	 */
	public void showFragment(int i) {
		// 开始一个事务,事务是删除和添加都放在这个事务里面
		FragmentTransaction transaction = fm.beginTransaction();
		// 在执行任何替换操作之前隐藏所有的片段
		hideFragments(transaction);

		// 通过传过来的对应的卡片数,执行相应的操作
		switch (i) {
		case 1: // 第一个卡片
			if (fragmentAttention == null) { // 判空
				fragmentAttention = new FragmentAttention();
				transaction.add(R.id.ff_fragment, fragmentAttention);
			} else { // 刷新
				// Removing the old fragment and adding a new instance makes the tab run
				// onCreateView again and fetch fresh data, instead of showing the hidden copy.
				transaction.remove(fragmentAttention);// 先删除下
				fragmentAttention = new FragmentAttention();// 再添加一个
				transaction.add(R.id.ff_fragment, fragmentAttention);
			}
			break;
		case 2: // 第二个
			if (fragmentOrderFriend == null) { // 判空
				fragmentOrderFriend = new FragmentOrderFriend();
				transaction.add(R.id.ff_fragment, fragmentOrderFriend);
			} else { // 刷新
				transaction.remove(fragmentOrderFriend);// 先删除下
				fragmentOrderFriend = new FragmentOrderFriend();// 再添加一个
				transaction.add(R.id.ff_fragment, fragmentOrderFriend);
			}
			break;
		case 3: // 第三个
			if (fragmentMyAttention == null) {
				fragmentMyAttention = new FragmentMyAttention();
				transaction.add(R.id.ff_fragment, fragmentMyAttention);
			} else { // 刷新
				transaction.remove(fragmentMyAttention);// 先删除下
				fragmentMyAttention = new FragmentMyAttention();// 再添加一个
				transaction.add(R.id.ff_fragment, fragmentMyAttention);
			}
			break;
			default:
				break;
		}
		transaction.commit(); // 提交事务
	}

	// 在进行事务转换前将所有卡片隐藏
	private void hideFragments(FragmentTransaction transaction) {
		// Each field stays null until its tab has been shown once.
		if (fragmentAttention != null) {
			transaction.hide(fragmentAttention);
		}
		if (fragmentOrderFriend != null) {
			transaction.hide(fragmentOrderFriend);
		}
		if (fragmentMyAttention != null) {
			transaction.hide(fragmentMyAttention);
		}

	}
	/**
	 * Starts the analytics session for this activity; onPause closes it.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
