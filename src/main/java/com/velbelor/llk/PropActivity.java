/*
 * Shows the coin and bomb counts; each press of the buy button takes 20 coins for one bomb and
 * saves both counts together.
 */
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

	private int coinCount, bombCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prop);
		propPreferences = getSharedPreferences("game_prop", MODE_PRIVATE);
		coinText = findViewById(R.id.coin_text);
		bombText = findViewById(R.id.bomb_text);
		findViewById(R.id.buy_bomb_button).setOnClickListener(this);
		// Same defaults as GameActivity.loadProps.
		coinCount = propPreferences.getInt("game_prop_mycoin_count", 100);
		bombCount = propPreferences.getInt("game_prop_bomb_count", 3);
		showCounts();
	}

	@Override
	public void onClick(View v) {
		// Refuses the buy rather than letting coins go negative: with 15 coins nothing changes.
		if (coinCount < BOMB_PRICE) {
			Toast.makeText(this, "金币不足", Toast.LENGTH_SHORT).show();
			return;
		}
		coinCount -= BOMB_PRICE;
		bombCount++;
		// commit writes at once, so a game resumed right after reads the new counts. With 100
		// coins, one buy leaves 80, and bombs go from 3 to 4.
		propPreferences.edit().putInt("game_prop_mycoin_count", coinCount)
				.putInt("game_prop_bomb_count", bombCount).commit();
		showCounts();
	}

	private void showCounts() {
		coinText.setText("金币：" + coinCount);
		bombText.setText("炸弹：" + bombCount);
	}
}
