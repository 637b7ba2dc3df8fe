/*
 * Checks that buying a bomb in PropActivity charges twenty coins from the "game_prop" preferences,
 * sets the stored bomb count to 4, updates the coin label, and refuses with a toast once fewer
 * than twenty coins remain.
 */
package com.velbelor.llk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PropActivityTest {

	@Test
	public void aBombCostsTwentyCoinsAndTooFewCoinsBuyNothing() {
		SharedPreferences props = RuntimeEnvironment.getApplication()
				.getSharedPreferences("game_prop", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the 30 coins are stored before setup() lets the shop
		// read them.
		props.edit().putInt("game_prop_mycoin_count", 30).commit();
		PropActivity shop = Robolectric.buildActivity(PropActivity.class).setup().get();
		shop.findViewById(R.id.buy_bomb_button).performClick();
		// 30 - 20 leaves 10 coins.
		assertEquals(10, props.getInt("game_prop_mycoin_count", 0));
		assertEquals(4, props.getInt("game_prop_bomb_count", 0));
		assertEquals("金币：10", ((TextView) shop.findViewById(R.id.coin_text)).getText().toString());

		// A second click with 10 coins, below the price of 20, must only toast and leave both
		// counts as they were.
		shop.findViewById(R.id.buy_bomb_button).performClick();
		assertEquals("金币不足", ShadowToast.getTextOfLatestToast());
		assertEquals(10, props.getInt("game_prop_mycoin_count", 0));
		assertEquals(4, props.getInt("game_prop_bomb_count", 0));
	}
}
