/*
 * Builds a left sliding menu for an activity and fills it with one image row per entry of
 * menuItems. A tap closes the menu and starts the screen for that entry: StaticGridActivity in
 * favorites or top mode, ViewActivity in random mode, or SettingsActivity. Callers keep the
 * returned menu to toggle it from the home button.
 */
package com.braverex.socsh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dradato.imgboard2.ui.Mode;
import com.dradato.utils2.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class MenuUtil {

	/**
	 * List positions map straight to entries, so this order is both the order on screen and the
	 * one used when a row is tapped. NEW is in the enum but not in this list.
	 */
	static List<MenuItem> menuItems = new ArrayList<MenuUtil.MenuItem>() {
		{
			add(MenuItem.FAVORITES);
			add(MenuItem.TOP);
			add(MenuItem.RANDOM);
			add(MenuItem.SETTINGS);
			
		}
	};

	public static SlidingMenu configureMenu(final Activity activity, MenuItem... additionItems) {
		final SlidingMenu menu = new SlidingMenu(activity);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(0);

		Point size = UIUtils.getScreenSize(activity);
		// Integer division happens first. For example, a 1080 px wide screen gives 1080 / 4 * 3 =
		// 810 px as the offset.
		menu.setBehindOffset(size.x / 4 * 3);
		menu.setFadeDegree(0.35f);

		menu.setMenu(R.layout.menu);
		menu.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);

		// list
		ListView list = (ListView) menu.findViewById(R.id.listView);
		list.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return menuItems.size();
			}

			@Override
			public Object getItem(int position) {
				// Returns the position itself, because the click handler reads menuItems directly.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// A new row is a bare ImageView with 30 px of bottom padding as spacing.
					// Recycled rows only receive a new image.
					convertView = new ImageView(activity);
					convertView.setPadding(0, 0, 0, 30);
				}

				ImageView imageView = (ImageView) convertView;
				imageView.setImageResource(menuItems.get(position).getImageResource());

				return convertView;
			}
		});

		// item click event
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The menu closes before the chosen screen is started.
				menu.toggle();

				MenuItem item = menuItems.get(position);
				switch (item) {
				case FAVORITES:					
					final Intent favoritesIntent = new Intent(activity, StaticGridActivity.class);
					favoritesIntent.putExtra("mode", Mode.FAVORITES);
					activity.startActivity(favoritesIntent);			
					break;
				case TOP:
					final Intent topIntent = new Intent(activity, StaticGridActivity.class);
					topIntent.putExtra("mode", Mode.TOP);
					activity.startActivity(topIntent);								
					break;		
				case SETTINGS:
					final Intent settingsIntent = new Intent(activity, SettingsActivity.class);					
					activity.startActivity(settingsIntent);								
					break;				
				case RANDOM:
					final Intent randomIntent = new Intent(activity, ViewActivity.class);
					randomIntent.putExtra("mode", Mode.RANDOM);
					activity.startActivity(randomIntent);		
					break;
				// Reached only by NEW, which has no action here.
				default:
					break;
				}
			}
		});

		return menu;
	}

	public enum MenuItem {

		NEW(R.drawable.new1), FAVORITES(R.drawable.favorites), TOP(R.drawable.top), RANDOM(R.drawable.random), SETTINGS(R.drawable.settings);

		int imageResource;

		MenuItem(int imageResource) {
			this.imageResource = imageResource;
		}

		public int getImageResource() {
			return imageResource;
		}
	}

}
