package galvaVel;

import app.battle.Context;
import app.render.AssetLoader;
import app.render.ImageCell;

import javax.microedition.lcdui.Image;

/**
 * Mission-select scene. pageIndex runs 1 (build) to 11 (slide in) to 0 (browse) to 31 (slide out)
 * to 41 (leave) and back to 1.
 */
final class BriefingScene extends MenuPanel {

    ImageCell slideIn = new ImageCell(0, 0);
    ImageCell slideOut = new ImageCell(0, 0);
    ImageCell slideBar = new ImageCell(0, 0);
    Image background;
    Image overlay;
    ListMenu list;
    MenuItem info = new MenuItem();
    String[] infoLines = new String[3];
    int[] rowIndexes = new int[20];
    int selectedIndex = 0;
    int rowCount;

    private static final int MSG_LAYOUT_ROWS   = 3;
    private static final int ICON_Y_OFF       = 2;
    private static final int SPRITE_COUNT     = 7;

    // -------------------------------------------------------------------
    // Summary:  Constructs a BriefingScene with the given context
    // Input:    ctx - the Context shared by the menu scenes
    // Caution:  None
    // -------------------------------------------------------------------
    BriefingScene( Context ctx ) {
        super( ctx );
    }

    // -------------------------------------------------------------------
    // Summary:  Loads briefing assets (background, overlay, list) and configures the sprite layout
    // Input:    view - parent BattleView
    //           arg - unused
    // Caution:  Returns false and releases the assets when any of them fails to load
    // -------------------------------------------------------------------
    final boolean attachScene(BattleView view, int arg) {
        boolean result = true;
        background = null;
        overlay = null;
        list = null;
        infoLines[0] = null;
        infoLines[1] = null;
        infoLines[2] = null;
        scene = view;

        resetState();
        AssetLoader assetLoader = new AssetLoader();
        background = assetLoader.getImage(12100);
        overlay = assetLoader.getImage(12201);
        assetLoader = null;
        // A failed image load does not stop the setup; leave() releases everything at the end once
        // result is false.
        if (!(background != null && overlay != null)) { result = false; }

        list = new ListMenu( canvas );
        // view.cells[3] must already be filled, because the list is laid out from it.
        if (!( (list != null) && list.setup( view.cells[3], 8, ICON_Y_OFF, 122 )) ) { result = false; }

        // The seven key-guide values are copied into keyStates, so y needs at least SPRITE_COUNT
        // entries.
        int[] y = { 9, 7, 14, 14, 7, 11, 10 };
        state = SPRITE_COUNT;
        for (int i = 0; i < state; i++) { keyStates[i] = y[i]; }

        // Empty placeholders until buildList fills the lines from a loaded record.
        infoLines[0] = ""; //BR_CASE_UP
        infoLines[1] = ""; //BR_TERRAIN
        infoLines[2] = ""; //BR_TARGET_TYPE
        if ((!( (infoLines[0] != null) && (infoLines[1] != null) && (infoLines[2] != null) ))) {
            infoLines[0] = ""; //BR_CASE_UP
            infoLines[1] = ""; //BR_TERRAIN
            infoLines[2] = ""; //BR_TARGET_TYPE
        }

        y = null;
        if (!result) { leave(); }
        return result;
    }

    // -------------------------------------------------------------------
    // Summary:  Runs the briefing state machine driving list selection, slide animations and
    //           mode transitions
    // Input:    None (uses scene, slideIn/Out/Bar, list, infoLines fields)
    // Caution:  Returns 41 when the scene is left, 0 otherwise
    // -------------------------------------------------------------------
    final int getPhase() {
        int tmpPhase = 0;

        switch (pageIndex) {
        case 1:
            resetState();
            // Input stays locked for the whole slide-in and is released only when it finishes.
            scene.inputState.lockAll(); scene.inputState.locked = true;

            buildList();

            // mode -> 11
            pageIndex = 11;
            // Slides start 120 off to either side with the bar 60 down, and they close in 24 and
            // 12 per frame.
            slideIn.srcX  = -(240-120);
            slideIn.srcY  = 0;
            slideOut.srcX = (240-120);
            slideOut.srcY = 0;
            slideBar.srcX = 0;
            slideBar.srcY = (60);
            break;
        case 0: //NORMAL
            // Browsing needs at least one row, since selectedIndex indexes rowIndexes. The
            // selection wraps: with 4 rows, moving up from row 0 lands on row 3.
            if (scene.inputState.isPressed(4096, true)) {
                selectedIndex--;
                if (selectedIndex < 0) { selectedIndex = list.itemCount3 - 1; }

                // rowIndexes maps a list row to a progress slot, and unitIds maps that slot to a
                // record ID.
                BattleView.loadRecord( info, scene.unitIds[rowIndexes[selectedIndex]] );
                infoLines[0] = new StringBuffer("依頼者　：").append(info.subtitle).toString(); //BR_CASE_UP
                infoLines[1] = new StringBuffer("作戦領域：").append(info.hint).toString(); //BR_TERRAIN
                infoLines[2] = new StringBuffer("作戦目標：").append(info.footer).toString(); //BR_TARGET_TYPE
                canvas.world.missionId = info.count;

                scene.paintMarker(canvas.view.sound, 2);
            }
            else if(scene.inputState.isPressed(32768, true)) {
                selectedIndex++;
                if (selectedIndex > (list.itemCount3 - 1)) { selectedIndex = 0; }

                BattleView.loadRecord( info, scene.unitIds[rowIndexes[selectedIndex]] );
                infoLines[0] = new StringBuffer("依頼者　：").append(info.subtitle).toString(); //BR_CASE_UP
                infoLines[1] = new StringBuffer("作戦領域：").append(info.hint).toString(); //BR_TERRAIN
                infoLines[2] = new StringBuffer("作戦目標：").append(info.footer).toString(); //BR_TARGET_TYPE
                canvas.world.missionId = info.count;

                scene.paintMarker(canvas.view.sound, 2);
            }
            else if(scene.inputState.isPressed(131072, false)) {
                // Back: itemCount is reused as the next scene (3), and case 41 hands it over.
                cursor = 0;
                itemCount = 3;
                pageIndex = 31;
                scene.paintMarker(canvas.view.sound, 1);
            }
            else if (scene.inputState.isPressed(65536, false)) {
                scene.paintMarker(canvas.view.sound, 0);

                canvas.menuState.row = selectedIndex;
                canvas.world.missionId = info.count;

                canvas.world.continues = 0; canvas.world.time = 0; canvas.world.bonus = 0;
                for (int i = 0; i < 4; i++) { canvas.world.slots[i] = 0; canvas.world.bestSlots[i] = 0; }
                canvas.world.testMode = false;

                // mode ->31
                pageIndex = 31;
                itemCount = 11;
                canvas.world.level = 3;
                canvas.world.returnScreen = 11;
                canvas.world.outcome = 0;
            }
            break;
        case 11: // slide in
            // With cursor 0-5 the offsets run -120, -96, ... down to 0, so the last frame lands
            // exactly in place.
            slideIn.srcX  = -120 + (24 * cursor); //24: (240-120)/5
            slideOut.srcX = 120 - (24 * cursor);  //24: (240-120)/5
            slideBar.srcY = 60 - (12 * cursor);   //12: (60)/5

            // After the sixth frame the offsets are forced to 0, and cursor is reset for the
            // slide-out.
            if (++cursor > 5) {
                // mode -> 0
                pageIndex = 0;
                scene.inputState.locked = false;
                slideIn.srcX =  slideOut.srcX = slideBar.srcY = 0;
                cursor = 0;
            }
            // The record is reloaded every slide-in frame so world.missionId matches the
            // selection by the time browsing starts.
            BattleView.loadRecord( info, scene.unitIds[rowIndexes[selectedIndex]] );
            canvas.world.missionId = info.count;
            break;
        case 31: // slide out
            // Reverses the slide-in, starting from cursor 0 left by the slide-in and ending at 120
            // and 60 when cursor is 5.
            slideIn.srcX  = -(24 * cursor); //24: (240-120)/5
            slideOut.srcX = (24 * cursor);  //24: (240-120)/5
            slideBar.srcY = (12 * cursor);  //12: (60)/5

            if (++cursor > 5) {
                pageIndex = 41;
            }
            break;
        case 41: // leave scene
            // Returning to 1 makes the next entry rebuild the list, and 41 is returned only on
            // this one call.
            pageIndex = 1;
            canvas.menuState.score = itemCount;
            cursor = 0;
            tmpPhase = 41;
            ScreenText.clearLabel(canvas.view.renderer, 0);
            break;
        }

        return tmpPhase;
    }

    // -------------------------------------------------------------------
    // Summary:  Renders the current briefing frame: background, list, info or empty window and
    //           the key-guide sprites
    // Input:    None (uses pageIndex, slideIn, slideBar, list, background, overlay, scene fields,
    //           keyStates, state)
    // Caution:  The info lines are only shown while the list is idle (pageIndex 0)
    // -------------------------------------------------------------------
    final void update() {
        final int slb = slideBar.srcY;
        final int strideH = 260;

        switch (pageIndex) {
        case 0:  //NORMAL
        case 11: // slide in
        case 31: // slide out
            // The 240x260 background is redrawn on every frame of all three active modes.
            r.x = 0; r.y = 0; r.width = 240; r.height = strideH;
            canvas.view.renderer.drawImage( 0, 0, background, r );

            applyTransform(scene.cameraPos, scene.cameraTarget, scene.frame, scene.lightDir);

            // The info text appears only while browsing; during a slide an empty window moves with
            // the bar.
            if (pageIndex == 0 /*NORMAL*/) { drawMessageBox( scene.cells[4].srcX + slideBar.srcX, scene.cells[4].srcY + slb, infoLines, MSG_LAYOUT_ROWS ); }
            else { drawWindow( scene.cells[4].srcX + slideBar.srcX, scene.cells[4].srcY + slb ); }
            list.drawItemsAt(selectedIndex, slideIn);

            drawSprites(scene.cells[2].srcX, scene.cells[2].srcY, keyStates, state, overlay);

        default:
            break;
        }
    }

    // -------------------------------------------------------------------
    // Summary:  Releases background/overlay images and the list menu
    // Input:    None
    // Caution:  self-assignments on infoLines are no-ops kept intentionally
    // -------------------------------------------------------------------
    private void leave() {
        background = null;
        overlay = null;

        if (list != null) {
            list.clear();
            list = null;
        }

        infoLines[0] = infoLines[0]; //BR_CASE_UP
        infoLines[1] = infoLines[1]; //BR_TERRAIN
        infoLines[2] = infoLines[2]; //BR_TARGET_TYPE
    }

    // -------------------------------------------------------------------
    // Summary:  Resets state, transition counters and timestamps and clears the slide offsets
    // Input:    None
    // Caution:  pageIndex is set to 1, which rebuilds the list on the next getPhase call
    // -------------------------------------------------------------------
    private void resetState() {
        pageIndex = 1;
        itemCount = cursor = 0;

        // Equal timestamps mean no time has elapsed yet.
        endTime = startTime = System.currentTimeMillis();

        slideIn.srcX  = 0;
        slideIn.srcY  = 0;

        slideOut.srcX = 0;
        slideOut.srcY = 0;

        slideBar.srcX = 0;
        slideBar.srcY = 0;
        cursor = 0;
    }

    // -------------------------------------------------------------------
    // Summary:  Builds the briefing list from the available (>0) records, showing each title
    //           padded to 14 characters followed by its rank letter; also maps list rows to
    //           record indices
    // Input:    None (uses scene, canvas, rowIndexes, selectedIndex fields)
    // Caution:  The rank letter is " -" for records not yet cleared; the info lines show the
    //           last record read, and the selection starts on the last row
    // -------------------------------------------------------------------
    private void buildList() {
        scene.paintHighlight(canvas.view.sound, 4);

        MenuItem blf = new MenuItem();
        rowCount = 0;
        list.reset();

        // All 20 progress slots are scanned. rowCount never exceeds row, so every write to
        // rowIndexes[rowCount] lands on a slot already reset to -1.
        for (int row = 0; row < 20; row++) {
            rowIndexes[row] = -1;
            if (canvas.menuState.counts[row] > 0) {
                BattleView.loadRecord(blf, (scene.unitIds[row]));

                String title = blf.title;
                int len = title.length();
                // Titles shorter than 14 characters are padded with spaces, so the grade lines up
                // at column 14.
                if (len < 14) { for (int i = 0; i < (14-len); i++) { title += " "; } }

                // Cleared slots are graded by rank: 45+ S, 35+ A, 15+ B, 5+ C, 0+ D, negative E (a
                // rank of 40 gives " A"). Uncleared slots show " -".
                String grade = (canvas.menuState.scores[row] != 0) ? ((45<=canvas.menuState.times[row]) ? " S" : ((35<=canvas.menuState.times[row]) ? " A" : ((15<=canvas.menuState.times[row]) ? " B" : ((5<=canvas.menuState.times[row]) ? " C" : (canvas.menuState.times[row]>=0) ? " D" : " E")))) :
                                                                                 (" -");
                title += grade;

                list.addItem(title);
                rowIndexes[rowCount] = row; rowCount++;
            }
        }

        // blf holds the last record loaded; if no slot is available its fields are null, and
        // StringBuffer appends "null".
        infoLines[0] = new StringBuffer("依頼者　：").append(blf.subtitle).toString(); //BR_CASE_UP
        infoLines[1] = new StringBuffer("作戦領域：").append(blf.hint).toString(); //BR_TERRAIN
        infoLines[2] = new StringBuffer("作戦目標：").append(blf.footer).toString(); //BR_TARGET_TYPE

        // The selection starts on the last row.
        selectedIndex = list.itemCount3 - 1;

        ScreenText.setLabels(canvas.view.renderer, "BACK", "");
    }
}
