package com.velbelor.llk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The prop shop: spends the coins kept in the preferences game_prop on bombs.
 */
public class PropActivity extends Activity implements View.OnClickListener {
	// 一个炸弹的价格
	private static final int BOMB_PRICE = 20;

	private SharedPreferences propPreferences;

	private TextView coinText, bombText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prop);
		propPreferences = getSharedPreferences("game_prop", MODE_PRIVATE);
		coinText = (TextView) findViewById(R.id.coin_text);
		bombText = (TextView) findViewById(R.id.bomb_text);
		findViewById(R.id.buy_bomb_button).setOnClickListener(this);
		showCounts();
	}

	@Override
	public void onClick(View v) {
		int coins = propPreferences.getInt("game_prop_mycoin_count", 100);
		int bombs = propPreferences.getInt("game_prop_bomb_count", 3);
		if (coins < BOMB_PRICE) {
			Toast.makeText(this, "金币不足", Toast.LENGTH_SHORT).show();
			return;
		}
		propPreferences.edit().putInt("game_prop_mycoin_count", coins - BOMB_PRICE)
				.putInt("game_prop_bomb_count", bombs + 1).commit();
		showCounts();
	}

	private void showCounts() {
		coinText.setText("金币：" + propPreferences.getInt("game_prop_mycoin_count", 100));
		bombText.setText("炸弹：" + propPreferences.getInt("game_prop_bomb_count", 3));
	}
}
