/*
 * Maps the six previous-app tiles inside a parent view onto a grid of 2 columns and 3 rows. The
 * constructor finds the tiles by id. updateContent puts bonuses 1 to 3 in the left column and date
 * offsets -2 to -4 in the right column. onClick turns a touch point into a tile index and forwards
 * the click.
 */
package com.velneza.freeappmagic.activities.landing;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.velneza.common.tools.Utils;
import com.velneza.freeappmagic.R;

public class PreviousAppsViewController {

	private ViewGroup parent;
	private PreviousAppsTile[] tiles;

	public void updateContent() {
		tiles[1].setToOffset(-2);
		tiles[3].setToOffset(-3);
		tiles[5].setToOffset(-4);
		tiles[0].setToBonus(1);
		tiles[2].setToBonus(2);
		tiles[4].setToBonus(3);

	}

	PreviousAppsViewController(ViewGroup _parent) {
		super();
		parent = _parent;
		Utils.DLog.e("PreviousAppsViewController",
				"PreviousAppsViewController constructor(" + parent + ")");

		tiles = new PreviousAppsTile[6];

		tiles[0] = (PreviousAppsTile) parent.findViewById(R.id.tile0);
		tiles[1] = (PreviousAppsTile) parent.findViewById(R.id.tile1);
		tiles[2] = (PreviousAppsTile) parent.findViewById(R.id.tile2);
		tiles[3] = (PreviousAppsTile) parent.findViewById(R.id.tile3);
		tiles[4] = (PreviousAppsTile) parent.findViewById(R.id.tile4);
		tiles[5] = (PreviousAppsTile) parent.findViewById(R.id.tile5);
	}

	public void onClick(MotionEvent event) {

		// The row comes from the height below the headline split into thirds, and the column from
		// the width split in halves. For example, a tap in the right half of the middle row gives
		// 1*2+1 = tile 3.
		int row = (int) ((event.getY() - LandingActivity.headlineHeight()) * 3.0f / parent.getMeasuredHeight());
		int col = (int) (event.getX() * 2.0f / parent.getMeasuredWidth());

		int tileIndex = row * 2 + col;
		tiles[tileIndex].onClick();
	}

}
