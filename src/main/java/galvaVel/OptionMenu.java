/*
 * Runs the options panel with GARAGE, MISSION and SYSTEM rows as a page state machine kept in
 * pageIndex. attachScene binds the scene, loads two images, builds the list and fills the key
 * sprites and descriptions; if a step fails it releases everything. getPhase runs page 1 once,
 * slides the panels in on page 11, reads keys on page 0 and slides them out on page 31. On page 41
 * it returns 41 with the chosen mode in menuState.score. update draws during pages 0, 11 and 31.
 */
package galvaVel;

import javax.microedition.lcdui.Image;
import app.battle.Context;
import app.render.AssetLoader;
import app.render.ImageCell;

final class OptionMenu extends MenuPanel {
	/** このメニューで使用する背景画像 */
	Image backgroundImage;
	/** このメニューで使用するタイトルのイメージ */
	Image titleImage;
	/** Interactive item text */
	String[] labels;
	/** Description text */
	String[][] descriptions;
	/** Selected contents */
	int selection;
	
	/** Item list */
	ListMenu carView;
	
	/**
	 * leftOffset shifts the list and labelOffset the description box; all three rest at 0 on page
	 * 0.
	 */
	ImageCell leftOffset;
	ImageCell rightOffset;
	ImageCell labelOffset;
	
	/**
	 * True while the connection error dialog shows: up and down are ignored, and the next select
	 * or start key only closes it.
	 */
	boolean confirming;
	
	/** Constructor */
	OptionMenu(Context context) {
		super(context);
		labels = new String[3];
		descriptions = new String[3][2];
		leftOffset = new ImageCell(0, 0);
		rightOffset = new ImageCell(0, 0);
		labelOffset = new ImageCell(0, 0);
		confirming = false;
	}
	
	/**
	 *  Settings for on-screen display 
	 * @param c BattleView 
	 * @param nSceneId int 
	 * @return 成功: true, 失敗: false
	 */
	final boolean attachScene(BattleView c, int nSceneId) {
		boolean result = true;
		backgroundImage = null;
		titleImage = null;
		carView	= null;
		labels[0] = "";
		labels[1] = "";
		labels[2] = "";
		scene	= c;
		resetState();
		selection = 0;
		AssetLoader imageloader = new AssetLoader();
		backgroundImage = imageloader.getImage(12100);
		titleImage = imageloader.getImage(12201);
		System.gc();
		if (backgroundImage == null || titleImage == null) {
			result = false;
		}
		carView = new ListMenu(canvas);
		if (carView != null && carView.setup(scene.cells[3], 5, 2, 110)) {
			carView.addItem("GARAGE");
			carView.addItem("MISSION");
			carView.addItem("SYSTEM");
		} else {
			result = false;
		}
		// Nine values are copied into keyStates, and state keeps the count for drawSprites in
		// update.
		int[] nKey =new int[] {9, 0, 7, 10, 23, 9, 4, 10, 16};
		state = nKey.length;
		for (int i = 0; i < state; i++) {
			keyStates[i] = nKey[i];
		}
		labels[0] = "";
		labels[1] = "";
		labels[2] = "";
		if (labels[0] != null && labels[1] != null && labels[2] != null) {
			descriptions[0][0] = "ＡＣのセッティングを行います";
			descriptions[0][1] = "(体験版では、使用できません)";
			descriptions[1][0] = "作戦情報を確認し、出撃します";
			descriptions[1][1] = "";
			descriptions[2][0] = "セーブやロード、環境設定をします";
			descriptions[2][1] = "(体験版では、使用できません)";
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
		int result = 0;
		switch (pageIndex) {
		
		case 0:
			//Key operation
			if (scene.inputState.isPressed(4096, true)) { // Key up
				// Rows wrap within 0 to 2, so up from GARAGE lands on SYSTEM.
				if (!confirming) {
					selection--;
					if (selection < 0) {
						selection = 2;
					}
					scene.paintMarker(canvas.view.sound, 2);
				}
			} else if (scene.inputState.isPressed(32768, true)) { // Key down
				if (!confirming) {
					selection++;
					if (selection > 2) {
						selection = 0;
					}
					scene.paintMarker(canvas.view.sound, 2);
				}
			} else if (scene.inputState.isPressed(65536, false)) { // Select
				scene.paintMarker(canvas.view.sound, 0);
				if (confirming) {
					confirming = false;
				} else {
					// Only row 1, MISSION, leaves the menu, with mode 9; the other rows only play
					// the sound.
					if (1 == selection) {
						scene.paintMarker(canvas.view.sound, 0);
						pageIndex = 31;
						itemCount = 9;
					}
				}
			}
			else if (scene.inputState.isPressed(262144, false)) { // Start after a connection check
				if (!confirming) {
					scene.paintMarker(canvas.view.sound, 0);
					// If canConnect fails, the dialog opens instead; otherwise mode 3 starts the
					// slide-out.
					if (!canConnect()) {
						confirming = true;
					} else {
						pageIndex = 31;
						itemCount = 3;
						confirming = false;
					}
				} else {
					confirming = false;
				}
			}
			break;
			
		case 1:
			// resetState sets page 1 again, so the move to page 11 has to follow it; the offsets
			// then start fully out, with the list at -120 and the box 60 lower.
			resetState();
			enterSubMenu();
			pageIndex = 11;
			scene.inputState.lockAll();
			scene.inputState.locked = true;
			leftOffset.srcX = -120;
			leftOffset.srcY = 0;
			rightOffset.srcX = 120;
			rightOffset.srcY = 0;
			labelOffset.srcX = 0;
			labelOffset.srcY = 60;
			break;
		
		case 11:
			// Cursor 0 to 5 slides the panels in by 24 and 12 per step, e.g. cursor 2 puts the
			// list at -72 and the box 36 lower; after step 5 the offsets are 0 and input unlocks.
			leftOffset.srcX = -(120 - 24 * cursor);
			rightOffset.srcX = 120 - 24 * cursor;
			labelOffset.srcY = 60 - 12 * cursor;
			cursor++;
			if (cursor > 5) {
				pageIndex = 0;
				scene.inputState.locked = false;
				leftOffset.srcX = 0;
				rightOffset.srcX = 0;
				labelOffset.srcY = 0;
				cursor = 0;
			}
			break;
		
		case 31:
			// The reverse slide reaches -120 and 60 at cursor 5, and page 41 follows on the next
			// call.
			leftOffset.srcX = -(24 * cursor);
			rightOffset.srcX = 24 * cursor;
			labelOffset.srcY = 12 * cursor;
			cursor++;
			if (cursor > 5) {
				pageIndex = 41;
			}
			break;

		case 41:
			// Returns 41 for one call only; page 1 then reruns the entry slide.
			result = 41;
			canvas.menuState.score = itemCount; //Shows the game mode to be started
			pageIndex = 1;
			cursor = 0;
			break;
		}
		return result;
	}
	
	/**
	 * Screen update process
	 */
	final void update() {
		switch (pageIndex) {
		case 0:
		case 11:
		case 31:
			r.x = 0;
			r.y = 0;
			r.width = 240;
			r.height = 260;
			canvas.view.renderer.drawImage(0, 0, backgroundImage, r);
			applyTransform(scene.cameraPos, scene.cameraTarget, scene.frame, scene.lightDir);
			carView.drawItemsAt(selection, leftOffset);
			if (pageIndex == 0) {
				// On page 0 the box shows both description lines of the current row each frame;
				// during slides only an empty window moves.
				labels[0] = descriptions[selection][0];
				labels[1] = descriptions[selection][1];
				drawMessageBox(scene.cells[4].srcX + labelOffset.srcX, scene.cells[4].srcY + labelOffset.srcY, labels, 2);
			} else {
				drawWindow(scene.cells[4].srcX + labelOffset.srcX, scene.cells[4].srcY + labelOffset.srcY);
			}
			drawSprites(scene.cells[2].srcX, scene.cells[2].srcY, keyStates, state, titleImage);
			// The dialog is drawn last, so it covers the menu.
			if (confirming) {
				r.x = 27;
				r.y = 137;
				r.width = 186;
				r.height = 58;
				drawErrorDialog(r);
			}
			break;
		}
	}
	
	/**
	 * Resource release processing
	 */
	private void releaseImages() {
		backgroundImage = null;
		titleImage = null;
		if (carView != null) {
			carView.clear();
			carView = null;
			// Collection is requested only when a list existed.
			System.gc();
		}
		labels[0] = null;
		labels[1] = null;
		labels[2] = null;
	}
	
	private void resetState() {
		// Puts the panel back at page 1 with the offsets at zero and any dialog closed, so the
		// next getPhase reruns the entry setup.
		pageIndex = 1;
		itemCount = 0;
		cursor = 0;
		endTime = startTime = System.currentTimeMillis();
		leftOffset.srcX = 0;
		leftOffset.srcY = 0;
		rightOffset.srcX = 0;
		rightOffset.srcY = 0;
		labelOffset.srcX = 0;
		labelOffset.srcY = 0;
		cursor = 0;
		confirming = false;
	}
	
	private void enterSubMenu() {
		// Sets the soft key labels and leaves the right key blank.
		scene.paintHighlight(canvas.view.sound, 4);
		ScreenText.setLabels(canvas.view.renderer, "", "ｻｲﾄへ");
	}
}
