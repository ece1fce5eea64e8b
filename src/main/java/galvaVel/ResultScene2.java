/*
 * Shows the mission result screen and handles the closing choice. It turns battle statistics from
 * canvas.world into a damage rate, shot count, hit rate, charge count, clear time and a 0 to 50
 * score with a letter rank, and records bests and unlocks. attachScene loads the frame and bar
 * images and the six key icons. getPhase then walks pages 1 → 11 → 0 → 31 → 41, one step per call,
 * and update draws page 0 from the formatted strings. Page 1 computes and stores results, page 11
 * formats text and unlocks input, page 0 waits for keys, and page 41 writes itemCount to
 * canvas.menuState.score and returns 41.
 */
package galvaVel;

import app.battle.Context;
import app.render.AssetLoader;
import app.render.Renderer3D;
import javax.microedition.lcdui.Image;

final class ResultScene2 extends MenuPanel {
    /**
     * Background covering the 240x260 area drawn first on page 0; loaded from asset 12101.
     */
    Image frameImage;
    /**
     * Image passed to drawSprites for the key icons; loaded from asset 12201.
     */
    Image barImage;
    /**
     * Display copies of the scene's statistics, taken at the end of page 1 and formatted on page
     * 11.
     */
    int damageRate;
    int bulletsUsed;
    int hitRate;
    int chargeCount;
    int clearMinutes;
    int clearSeconds;
    /**
     * Sum of five 0..10 stat scores on success, or -1 on failure; it picks the rank letter and
     * gates the extra unlocks.
     */
    int score;
    String titleText = "";
    String resultText = "";
    String damageRateText = "";
    String bulletsUsedText = "";
    String hitRateText = "";
    String chargeCountText = "";
    String clearTimeText = "";
    String rankText = "";
    /**
     * Page 0 sets it and clears continuePending in the same step, so the error dialog replaces the
     * download prompt.
     */
    boolean retryPending = false;
    /**
     * Set by a confirm press on row 1 after a successful mission; while either flag is set, keys
     * 131072 and 262144 act on the dialog.
     */
    boolean continuePending = false;
    
    ResultScene2(final Context ctx) {
        super(ctx);
    }
    
    /**
     * Returns false and drops both images when either asset is missing; n is not read.
     */
    final boolean attachScene(final BattleView scene, final int n) {
        boolean imagesReady = true;
        this.frameImage = null;
        this.barImage = null;
        this.scene = scene;
        this.resetState();
        final AssetLoader assetLoader = new AssetLoader();
        this.frameImage = assetLoader.getImage(12101);
        this.barImage = assetLoader.getImage(12201);
        if (this.frameImage == null || this.barImage == null) {
            imagesReady = false;
        }
        // Six key icon ids are copied into the inherited keyStates, and state holds their count
        // for drawSprites.
        final int[] keyStates = { 13, 4, 14, 16, 8, 15 };
        this.state = 6;
        for (int i = 0; i < this.state; ++i) {
            this.keyStates[i] = keyStates[i];
        }
        if (!imagesReady) {
            this.releaseImages();
        }
        return imagesReady;
    }
    
    final int getPhase() {
        int result = 0;
        // A fresh record on each call; page 1 fills it from the mission id and page 0 from the
        // unit of the current row.
        final UnitInfo scoreData = new UnitInfo();
        switch (this.pageIndex) {
            case 41: {
                this.pageIndex = 1;
                this.canvas.menuState.score = this.itemCount;
                this.cursor = 0;
                result = 41;
                break;
            }
            case 0: {
                // Confirm key. After a success on row 1, the first press only opens the download
                // prompt, and later presses there change nothing but the paintMarker call. Other
                // rows and failed missions leave through page 31.
                if (this.scene.inputState.isPressed(65536, false)) {
                    this.scene.paintMarker(this.canvas.view.sound, 0);
                    if (1 == this.canvas.world.outcome) {
                        if (1 == this.canvas.menuState.row) {
                            if (!this.retryPending && !this.continuePending) {
                                this.continuePending = true;
                                ScreenText.setLabels(this.canvas.view.renderer, "ﾒｲﾝへ", "ｻｲﾄへ");
                            }
                            break;
                        }
                        // Row 12 hands over 14 instead of 3; the row's stored value becomes
                        // byteAt12 of the unit at that row of unitIds.
                        this.itemCount = ((12 == this.canvas.menuState.row) ? 14 : 3);
                        BattleView.loadUnitInfo(scoreData, this.scene.unitIds[this.canvas.menuState.row]);
                        this.canvas.menuState.scores[this.canvas.menuState.row] = scoreData.byteAt12;
                    }
                    else {
                        // On failure, a stored value below 1 becomes -1, so 0 and negatives are
                        // replaced while a positive value is kept.
                        if (1 > this.canvas.menuState.scores[this.canvas.menuState.row]) {
                            this.canvas.menuState.scores[this.canvas.menuState.row] = -1;
                        }
                        this.itemCount = 3;
                    }
                    this.pageIndex = 31;
                    break;
                }
                // Key 131072 only acts while a dialog is open: it stores the row's value and
                // leaves with 3.
                if (this.scene.inputState.isPressed(131072, false) && (this.continuePending || this.retryPending)) {
                    this.scene.paintMarker(this.canvas.view.sound, 0);
                    BattleView.loadUnitInfo(scoreData, this.scene.unitIds[this.canvas.menuState.row]);
                    this.canvas.menuState.scores[this.canvas.menuState.row] = scoreData.byteAt12;
                    this.itemCount = 3;
                    this.pageIndex = 31;
                    break;
                }
                // Key 262144 closes the error dialog and leaves. From the download prompt it calls
                // canConnect(); when that returns false, the prompt turns into the error dialog
                // and the screen stays.
                if (this.scene.inputState.isPressed(262144, false) && (this.continuePending || this.retryPending)) {
                    this.scene.paintMarker(this.canvas.view.sound, 0);
                    if (this.retryPending) {
                        this.retryPending = false;
                        BattleView.loadUnitInfo(scoreData, this.scene.unitIds[this.canvas.menuState.row]);
                        this.canvas.menuState.scores[this.canvas.menuState.row] = scoreData.byteAt12;
                        this.itemCount = 3;
                        this.pageIndex = 31;
                        break;
                    }
                    if (!this.canConnect()) {
                        this.retryPending = true;
                        this.continuePending = false;
                        break;
                    }
                    BattleView.loadUnitInfo(scoreData, this.scene.unitIds[this.canvas.menuState.row]);
                    this.canvas.menuState.scores[this.canvas.menuState.row] = scoreData.byteAt12;
                    this.itemCount = 3;
                    this.pageIndex = 31;
                    break;
                }
                break;
            }
            case 1: {
                this.resetState();
                this.scene.inputState.lockAll();
                this.scene.inputState.locked = true;
                this.scene.paintHighlight(this.canvas.view.sound, 5);
                this.scene.level = 0;
                this.scene.chargeCount = 0;
                this.scene.hitRate = 0;
                this.scene.bulletsUsed = 0;
                this.scene.selected = 0;
                this.scene.lastTick = 0;
                this.scene.index = 0;
                BattleView.loadUnitInfo(scoreData, this.canvas.world.missionId);
                // Statistics are calculated only when returnScreen is 11; otherwise the display
                // fields and score keep the values they already held.
                if (this.canvas.world.returnScreen == 11 && this.scene != null) {
                    final Rect computeResult = new Rect();
                    BattleView.computeStats(computeResult, this.canvas.world.options.values[0], this.canvas.world.options.values[1], this.canvas.world.options.values[2], this.canvas.world.options.values[3], this.canvas.world.options.values[4], this.canvas.world.options.values[5], this.canvas.world.options.values[6], this.canvas.world.options.values[7], this.canvas.world.options.values[8]);
                    // Damage rate as a percent of computeResult.left: left 200 and continues 150
                    // give 50 * 100 / 200 = 25. Values over 100 are capped. A nonzero difference
                    // that truncates to 0, such as left 300 and continues 299, shows as 1.
                    this.scene.selected = (computeResult.left - this.canvas.world.continues) * 100 / computeResult.left;
                    if (100 < this.scene.selected) {
                        this.scene.selected = 100;
                    }
                    else if (this.scene.selected == 0 && computeResult.left != this.canvas.world.continues) {
                        this.scene.selected = 1;
                    }
                    // Slots 40, 30 and 10 give 70 shots and a hitTotal of 80; bestSlots summing to
                    // 60 then give a hit rate of 60 * 100 / 80 = 75. A hitTotal of 0 gives 0
                    // instead of dividing.
                    this.scene.bulletsUsed = this.canvas.world.slots[0] + this.canvas.world.slots[1];
                    final int hitTotal = this.scene.bulletsUsed + this.canvas.world.slots[2];
                    final int missTotal = this.canvas.world.bestSlots[0] + this.canvas.world.bestSlots[1] + this.canvas.world.bestSlots[2];
                    this.scene.hitRate = ((hitTotal > 0) ? (missTotal * 100 / hitTotal) : 0);
                    this.scene.chargeCount = this.canvas.world.bonus;
                    // time / 100 is split by 60: time 12345 gives 123, shown as 2 minutes 3
                    // seconds.
                    final int n2 = this.canvas.world.time / 100;
                    this.scene.lastTick = n2 / 60;
                    this.scene.level = n2 % 60;
                    if (1 == this.canvas.world.outcome) {
                        // each stat scores 0..10 points between its worst and best bound
                        int damagePoints;
                        // Lower is better here: byteAt06 is worth 0 and byteAt07 is worth 10. For
                        // example, 50 and 10 with a damage rate of 20 give 30 * 10 / 40 = 7. A
                        // range of zero or less scores 0.
                        if (scoreData.byteAt06 - scoreData.byteAt07 > 0) {
                            damagePoints = (scoreData.byteAt06 - this.scene.selected) * 10 / (scoreData.byteAt06 - scoreData.byteAt07);
                            if (damagePoints < 0) {
                                damagePoints = 0;
                            }
                            else if (damagePoints > 10) {
                                damagePoints = 10;
                            }
                        }
                        else {
                            damagePoints = 0;
                        }
                        int bulletPoints;
                        // Same scale for shots used, with shortAt14 worth 0 and shortAt16 worth
                        // 10.
                        if (scoreData.shortAt14 - scoreData.shortAt16 > 0) {
                            bulletPoints = (scoreData.shortAt14 - this.scene.bulletsUsed) * 10 / (scoreData.shortAt14 - scoreData.shortAt16);
                            if (bulletPoints < 0) {
                                bulletPoints = 0;
                            }
                            else if (bulletPoints > 10) {
                                bulletPoints = 10;
                            }
                        }
                        else {
                            bulletPoints = 0;
                        }
                        int hitPoints;
                        // Mission 20204 gives full hit points when nothing was fired.
                        if (20204 == this.canvas.world.missionId && hitTotal == 0) {
                            hitPoints = 10;
                        }
                        else if (scoreData.byteAt08 - scoreData.byteAt09 > 0) {
                            // Hit rate is the one stat where more is better: byteAt09 is worth 0
                            // and byteAt08 is worth 10, so 30 and 80 with a rate of 75 give 45 *
                            // 10 / 50 = 9.
                            hitPoints = (this.scene.hitRate - scoreData.byteAt09) * 10 / (scoreData.byteAt08 - scoreData.byteAt09);
                            if (hitPoints < 0) {
                                hitPoints = 0;
                            }
                            else if (hitPoints > 10) {
                                hitPoints = 10;
                            }
                        }
                        else {
                            hitPoints = 0;
                        }
                        int chargePoints;
                        if (scoreData.byteAt10 - scoreData.byteAt11 > 0) {
                            // Fewer charges score more, from byteAt10 (0 points) to byteAt11 (10
                            // points).
                            chargePoints = (scoreData.byteAt10 - this.scene.chargeCount) * 10 / (scoreData.byteAt10 - scoreData.byteAt11);
                            if (chargePoints < 0) {
                                chargePoints = 0;
                            }
                            else if (chargePoints > 10) {
                                chargePoints = 10;
                            }
                        }
                        else {
                            chargePoints = 0;
                        }
                        int timePoints;
                        // Time bounds are divided by 100 like the clear time, with intAt20 worth 0
                        // and intAt24 worth 10; each side truncates before subtracting.
                        if (scoreData.intAt20 / 100 - scoreData.intAt24 / 100 > 0) {
                            final int maxSeconds = scoreData.intAt20 / 100;
                            final int minSeconds = scoreData.intAt24 / 100;
                            timePoints = (maxSeconds - this.canvas.world.time / 100) * 10 / (maxSeconds - minSeconds);
                            if (timePoints < 0) {
                                timePoints = 0;
                            }
                            else if (timePoints > 10) {
                                timePoints = 10;
                            }
                        }
                        else {
                            timePoints = 0;
                        }
                        // Five stats at 10 each give a maximum of 50.
                        this.scene.index = damagePoints + bulletPoints + hitPoints + chargePoints + timePoints;
                    }
                    else {
                        // Failure sets -1, which ranks E and skips the unlocks below.
                        this.scene.index = -1;
                    }
                    // Keeps the higher of the stored and new score for the row.
                    if (this.canvas.menuState.times[this.canvas.menuState.row] < this.scene.index) {
                        this.canvas.menuState.times[this.canvas.menuState.row] = this.scene.index;
                    }
                    this.damageRate = this.scene.selected;
                    this.bulletsUsed = this.scene.bulletsUsed;
                    this.hitRate = this.scene.hitRate;
                    this.chargeCount = this.scene.chargeCount;
                    this.clearMinutes = this.scene.lastTick;
                    this.clearSeconds = this.scene.level;
                    this.score = this.scene.index;
                }
                // Tests this.score, which page 1 refreshes only inside the returnScreen 11 branch.
                if (this.score >= 0) {
                    // Marks at most one entry: the first one that matches indexAt01 and isn't already
                    // cleared.
                    for (int i = 0; i < 10; ++i) {
                        // Both indexes must be non-negative. indexAt00 picks the row of costTable
                        // and grid, and indexAt01 is matched against that row's first 10 values.
                        if (scoreData.indexAt00 >= 0 && scoreData.indexAt01 >= 0 && scoreData.indexAt01 == this.scene.costTable[scoreData.indexAt00][i] && this.canvas.menuState.grid[scoreData.indexAt00][i] == 0) {
                            this.canvas.menuState.grid[scoreData.indexAt00][i] = 1;
                            break;
                        }
                    }
                    // The second unlock needs score 45, the rank S threshold, and byteAt02 below 255.
                    if (45 <= this.score && 255 > scoreData.byteAt02) {
                        for (int i = 0; i < 10; ++i) {
                            if (scoreData.byteAt02 >= 0 && scoreData.byteAt03 >= 0 && scoreData.byteAt03 == this.scene.costTable[scoreData.byteAt02][i] && this.canvas.menuState.grid[scoreData.byteAt02][i] == 0) {
                                this.canvas.menuState.grid[scoreData.byteAt02][i] = 1;
                                break;
                            }
                        }
                    }
                    // Only a unit id of 20202 sets the count flag, at the first slot among the 20
                    // unitIds that holds it.
                    if (scoreData.shortAt18 == 20202 && scoreData.shortAt18 > 0) {
                        for (int i = 0; i < 20; ++i) {
                            if (this.scene.unitIds[i] == scoreData.shortAt18) {
                                this.canvas.menuState.counts[i] = 1;
                                break;
                            }
                        }
                    }
                }
                // Page 11 formats these values on the next call.
                this.pageIndex = 11;
                break;
            }
            case 11: {
                // Damage and hit rates are space-padded to 3 digits plus %, counts to 4
                // characters, and the time is zero-padded mm:ss. For example, 7 becomes "  7%",
                // and 2 and 3 become 02:03.
                this.damageRateText = new StringBuffer(String.valueOf(formatNumber(this.damageRate, 3, false))).append("%").toString();
                this.bulletsUsedText = formatNumber(this.bulletsUsed, 4, false);
                this.hitRateText = new StringBuffer(String.valueOf(formatNumber(this.hitRate, 3, false))).append("%").toString();
                this.chargeCountText = formatNumber(this.chargeCount, 4, false);
                this.clearTimeText = new StringBuffer(String.valueOf(formatNumber(this.clearMinutes, 2, true))).append(":").append(formatNumber(this.clearSeconds, 2, true)).toString();
                this.pageIndex = 0;
                // Input was locked on page 1 and is unlocked only once the text is ready.
                this.scene.inputState.locked = false;
                break;
            }
            case 31: {
                this.pageIndex = 41;
                break;
            }
        }
        return result;
    }
    
    /**
     * Left-pads the decimal form of n to n2 characters, with '0' when b is true and spaces
     * otherwise. A longer number is kept whole, so 12345 at width 4 stays 12345, and a minus sign
     * counts toward the width.
     */
    private static String formatNumber(final int n, final int n2, final boolean b) {
        final String string = Integer.toString(n);
        String s = "";
        for (int n3 = n2 - string.length(), i = 0; i < n3; ++i) {
            if (b) {
                s = new StringBuffer(String.valueOf(s)).append("0").toString();
            }
            else {
                s = new StringBuffer(String.valueOf(s)).append(" ").toString();
            }
        }
        return new StringBuffer(String.valueOf(s)).append(string).toString();
    }
    
    /**
     * Draws only on page 0; page 11 returns early and other pages draw nothing.
     */
    final void update() {
        switch (this.pageIndex) {
            case 11: {
                return;
            }
            case 0: {
                this.r.x = 0;
                this.r.y = 0;
                this.r.width = 240;
                this.r.height = 260;
                this.canvas.view.renderer.drawImage(0, 0, this.frameImage, this.r);
                this.r.x = 27;
                this.r.y = 28;
                this.r.width = 186;
                this.r.height = 72;
                this.drawFrame(0, this.r);
                // Labels sit 9 pixels inside the panel and rows are 13 pixels apart; values are
                // placed 153 pixels in, and the clear time 147.
                this.drawText(this.r.x + 9, this.r.y + 3 + 10, "損傷率", Renderer3D.packRgb(255, 255, 255), 0);
                this.drawText(this.r.x + 9, this.r.y + 16 + 10, "消費弾数", Renderer3D.packRgb(255, 255, 255), 0);
                this.drawText(this.r.x + 9, this.r.y + 29 + 10, "命中率", Renderer3D.packRgb(255, 255, 255), 0);
                this.drawText(this.r.x + 9, this.r.y + 42 + 10, "チャージ回数", Renderer3D.packRgb(255, 255, 255), 0);
                this.drawText(this.r.x + 9, this.r.y + 55 + 10, "クリア時間", Renderer3D.packRgb(255, 255, 255), 0);
                this.drawText(this.r.x + 93 + 60, this.r.y + 3 + 10, this.damageRateText, Renderer3D.packRgb(255, 255, 255), 0);
                this.drawText(this.r.x + 93 + 60, this.r.y + 16 + 10, this.bulletsUsedText, Renderer3D.packRgb(255, 255, 255), 0);
                this.drawText(this.r.x + 93 + 60, this.r.y + 29 + 10, this.hitRateText, Renderer3D.packRgb(255, 255, 255), 0);
                this.drawText(this.r.x + 93 + 60, this.r.y + 42 + 10, this.chargeCountText, Renderer3D.packRgb(255, 255, 255), 0);
                this.drawText(this.r.x + 93 + 54, this.r.y + 55 + 10, this.clearTimeText, Renderer3D.packRgb(255, 255, 255), 0);
                this.r.x = 27;
                this.r.y = 110;
                this.r.width = 186;
                this.r.height = 18;
                this.drawFrame(0, this.r);
                this.drawText(this.r.x + 9, this.r.y + 10 + 2, "レイヴンランク", Renderer3D.packRgb(255, 255, 255), 0);
                // Rank thresholds on the 0..50 score: S 45, A 35, B 15, C 5, D 0; the failure
                // score of -1 gives E.
                this.rankText = "E";
                if (45 <= this.score) {
                    this.rankText = "S";
                }
                else if (35 <= this.score) {
                    this.rankText = "A";
                }
                else if (15 <= this.score) {
                    this.rankText = "B";
                }
                else if (5 <= this.score) {
                    this.rankText = "C";
                }
                else if (this.score >= 0) {
                    this.rankText = "D";
                }
                this.drawText(this.r.x + 93 + 78, this.r.y + 10 + 2, this.rankText, Renderer3D.packRgb(255, 255, 255), 0);
                // Outcomes 2, 3 and 4 each get their own result text; any other outcome besides 1
                // shows an empty line.
                if (1 != this.canvas.world.outcome) {
                    switch (this.canvas.world.outcome) {
                        case 2: {
                            this.resultText = "作戦失敗";
                            break;
                        }
                        case 3: {
                            this.resultText = "機体破損";
                            break;
                        }
                        case 4: {
                            this.resultText = "領域離脱";
                            break;
                        }
                        default: {
                            this.resultText = "";
                            break;
                        }
                    }
                    this.r.x = 27;
                    this.r.y = 139;
                    this.r.width = 186;
                    this.r.height = 18;
                    this.drawFrame(0, this.r);
                    this.drawText(this.r.x + 9, this.r.y + 10 + 2, "結果", Renderer3D.packRgb(255, 255, 255), 0);
                    this.drawText(this.r.x + 93 + 38, this.r.y + 10 + 2, this.resultText, Renderer3D.packRgb(255, 255, 255), 0);
                }
                // Download prompt, shown while continuePending is set.
                if (this.continuePending) {
                    this.r.x = 37;
                    this.r.y = 164;
                    this.r.width = 166;
                    this.r.height = 58;
                    this.drawFrame(0, this.r);
                    this.drawText(this.r.x + 20, this.r.y + 3 + 10, "   続きは製品版で", Renderer3D.packRgb(255, 255, 255), 0);
                    this.drawText(this.r.x + 20, this.r.y + 16 + 10, "お楽しみいただけます。", Renderer3D.packRgb(255, 255, 255), 0);
                    this.drawText(this.r.x + 20, this.r.y + 29 + 10, " ダウンロードサイトへ", Renderer3D.packRgb(255, 255, 255), 0);
                    this.drawText(this.r.x + 20, this.r.y + 42 + 10, "    接続しますか？", Renderer3D.packRgb(255, 255, 255), 0);
                }
                if (this.retryPending) {
                    this.r.x = 27;
                    this.r.y = 164;
                    this.r.width = 186;
                    this.r.height = 58;
                    this.drawErrorDialog(this.r);
                }
                // Key icons are drawn last, at the position of scene.cells[2], so they sit over
                // every panel.
                this.drawSprites(this.scene.cells[2].srcX, this.scene.cells[2].srcY, this.keyStates, this.state, this.barImage);
                break;
            }
        }
    }
    
    private void releaseImages() {
        this.frameImage = null;
        this.barImage = null;
    }
    
    /**
     * Rewinds to page 1 and clears retryPending and the soft-key labels; continuePending is not
     * touched here.
     */
    private void resetState() {
        this.pageIndex = 1;
        this.itemCount = 0;
        this.cursor = 0;
        final long currentTimeMillis = System.currentTimeMillis();
        this.endTime = currentTimeMillis;
        this.startTime = currentTimeMillis;
        this.retryPending = false;
        ScreenText.setLabels(this.canvas.view.renderer, "", "");
    }
}
