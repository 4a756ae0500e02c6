/*
 * Pairs a jukebox song item with the view that shows it.
 */
package com.lanravia;

import android.view.View;

class ItemDeMusicaView {
	public ItemDeMusicaDeJukebox item;
	public View view;
}
