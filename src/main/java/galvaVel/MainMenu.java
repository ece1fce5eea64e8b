/*
 * Runs the title menu as a page state machine kept in pageIndex. attachScene binds the scene,
 * loads the background, logo and footer images and builds the list; if any step fails it releases
 * them and returns false. getPhase goes from page 1 to 11 to 0, where keys move the cursor or pick
 * a mode and an idle timer can pick mode 0. Pages 31 then 41 follow, and page 41 returns 41 once
 * with the chosen mode in menuState.score. update draws only on page 0.
 */
package galvaVel;

import javax.microedition.lcdui.Image;
import app.battle.Context;
import app.render.AssetLoader;
import app.render.ImageCell;
import app.render.Rect;
import app.render.Renderer3D;

/**
 * Title menu
 */
final class MainMenu extends MenuPanel {
	/** Footer image */
	Image footerImage;
	/**Title image*/
	Image logoImage;
	/** Background image for title menu */
	Image backgroundImage;
	
	/**
	 * Selected list row, wrapped between 0 and itemCount2; row 0 picks mode 3 and row 1 picks mode
	 * 2.
	 */
	int cursor2;
	
	/** Item list */
	ListMenu carView;
	
	Rect bounds;
	
	boolean pending;
	
	/** Highest selectable item index */
	int itemCount2;
	
	/** Constructor */
	MainMenu(Context context) {
		super(context);
		bounds = new Rect();
	}
	
	/**
	 *  Settings for on-screen display 
	 * @param c BattleView Settings for on-screen display
	 * @param nSceneId int Scene ID for on-screen display
	 * @return Success: true, Failure: false
	 */
	final boolean attachScene(BattleView c, int nSceneId) {
		// A failed step only clears this flag, so every later step still runs before the single
		// release at the end.
		boolean result = true;
		footerImage = null;
		logoImage = null;
		backgroundImage = null;
		carView	= null;
		scene	= c;
		resetState();
		cursor2 = 0;
		AssetLoader imageloader = new AssetLoader();
		footerImage = imageloader.getImage(11001);
		logoImage = imageloader.getImage(12200);
		backgroundImage = imageloader.getImage(12102);
		if (footerImage == null || logoImage == null || backgroundImage == null) {
			result = false;
		}
		carView = new ListMenu(canvas);
		if (carView != null) {
            final ImageCell option = new ImageCell(0, 0);
            // The list anchor sits 30 left of and 2 above the first scene cell, e.g. a cell at
            // (60, 150) gives (30, 148).
            option.srcX = scene.cells[0].srcX - 30;
            option.srcY = scene.cells[0].srcY - 2;
			if (!carView.setup(option, 5, 2, 110)) {
				result = false;
			}
			carView.setFlag(0, (byte)1);
		} else {
			result = false;
		}
		if (!result) {
			releaseImages();
		}
		return result;
	}
	
	/**
	 *  Phase management
	 * @return Return the value (phase)
	 */
	final int getPhase() {
		int phase = 0;
		switch (pageIndex) {
		case 0:
			//Key operation
			if (scene.inputState.isPressed(4096, true)) { //Cursor up
				// With itemCount2 at 0, as startGame leaves it, up and down neither move nor
				// sound; with 1, up from row 0 reaches -1 and wraps to 1.
				if (itemCount2 > 0) {
					cursor2--;
					if (cursor2 < 0) {
						cursor2 = itemCount2;
					}
					scene.paintMarker(canvas.view.sound, 2);
				}
			} else if (scene.inputState.isPressed(32768, true)) { //Cursor down
				if (itemCount2 > 0) {
					cursor2++;
					if (cursor2 > itemCount2) {
						cursor2 = 0;
					}
					scene.paintMarker(canvas.view.sound, 2);
				}
			} else if (scene.inputState.isPressed(65536, false)) { //Menu selection processing
				scene.paintMarker(canvas.view.sound, 0);
				if (cursor2 == 0) {
					commitSetup(); // mode settings
					endTime = startTime;
					itemCount = 3;
					pageIndex = 31;
				} else {
					if (1 == cursor2) {
						endTime = startTime;
						itemCount = 2;
						pageIndex = 31;
					}
				}
			} else {
				// The clock is read only while no key is pressed. Each gap over 100 ms bumps
				// cursor, so from zero, more than 26.5 idle seconds push it past 265 and select
				// mode 0.
				startTime = System.currentTimeMillis();
				//Determine task execution interval
				if ((startTime - endTime) > 100L) {
					cursor++;
					endTime = startTime;
				}
				if (cursor > 265) {
					endTime = startTime;
					itemCount = 0;
					pageIndex = 31;
				}
			}
			break;

		case 1:
			// resetState sets page 1 again, so the move to page 11 has to come after it.
			resetState();
			startGame();
			pageIndex = 11;
			scene.inputState.lockAll();
			scene.inputState.locked = true;
			break;

		case 11:
			pageIndex = 0;
			scene.inputState.locked = false;
			endTime = startTime = System.currentTimeMillis();
			break;

		case 31:
			pageIndex = 41;
			break;

		case 41:
			scene.paintHighlight(canvas.view.sound, -1);
			// The nonzero phase is returned for one call only; page 1 follows, and cursor is
			// cleared for the idle timer.
			phase = 41;
			canvas.menuState.score = itemCount; //Shows the game mode to be started
			pageIndex = 1;
			cursor = 0;
			break;
		}
		return phase;
	}
	
	/**
	 * Screen update process
	 */
	final void update() {
		switch (pageIndex) {

		case 0:
			//Title menu background display
			bounds.x = 0;
			bounds.y = 0;
			bounds.x = 0;
			bounds.y = 0;
			bounds.width = 240;
			bounds.height = 260;
			canvas.view.renderer.drawImage(0, 0, backgroundImage, bounds);
			bounds.width = 180;
			bounds.height = 80;
			canvas.view.renderer.drawImage(30, 59, logoImage, bounds);
			bounds.width = 196;
			bounds.height = 7;
			canvas.view.renderer.drawImage(16, 243, footerImage, bounds);
			carView.drawItems(cursor2);
			drawText(scene.cells[0].srcX, scene.cells[0].srcY + 9, "NEW GAME", Renderer3D.packRgb(255, 255, 255), 0);
			break;
		case 11:
			return;
		}
	}
	
	/**
	 *  Releasing image files
	 */
	private void releaseImages() {
		footerImage = null;
		logoImage = null;
		backgroundImage = null;
		if (carView != null) {
			carView.clear();
			carView = null;
		}
		System.gc();
		cursor = 0;
	}
	
	/**
	 *  Reset 
	 */
	private void resetState() {
		// Page 1 makes the next getPhase call run startGame, and the mode falls back to 0.
		pageIndex = 1;
		itemCount = 0;
	}
	
	/**
	 * Determine settings values
	 */
	private void commitSetup() {
		int i;
		// A fresh array, so the nine option values copied below are all zero.
		short[] nMode = new short[9];
		int i0;
		for (i0 = 0; i0 < 9; i0++) {
			for (i = 0; i < 10; i++) {
				canvas.menuState.grid[i0][i] = scene.statTable[i0][i];
			}
		}
		int[] s = new int[30];
		for (i0 = 0; i0 < 30; i0++) {
			s[i0] = 100;
		}
		for (i0 = 0; i0 < 30; i0++) {
			canvas.menuState.flags[i0] = s[i0];
		}
		for (i0 = 0; i0 < 9; i0++) {
			canvas.world.options.values[i0] = nMode[i0];
		}
		// The options have to be filled before this call, which receives them.
		scene.car.loadTrack(null, canvas.world.options, (byte)39);
		// The player is placed at the origin after loadTrack runs.
		scene.car.motion.position.x = 0;
		scene.car.motion.position.y = 0;
		scene.car.motion.position.z = 0;
		// Twenty entries: counts follow the scene's unit order, scores start at 0 and times at -1.
		for (i = 0; i < 20; i++) {
			canvas.menuState.counts[i] = scene.unitOrder[i];
			canvas.menuState.scores[i] = 0;
			canvas.menuState.times[i] = -1;
		}
		canvas.menuState.column = 60;
	}
	
	/**
	 *  Game start processing
	 */
	private void startGame() {
		// Leaves one blank row with itemCount2 at 0, so the cursor stays on row 0 and select
		// starts mode 3.
		scene.paintHighlight(canvas.view.sound, 3);
		pending = false;
		itemCount2 = 0;
		cursor2 = 0;
		carView.reset();
		carView.addItem("");
		if (pending) {
			carView.addItem("");
		}
		ScreenText.setLabels(canvas.view.renderer, "", "");
	}
}
