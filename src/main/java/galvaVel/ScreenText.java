package galvaVel;

import app.render.Renderer3D;

/**
 * Manage labels for right and left soft keys
 */
final class ScreenText {
	/**
	 * 左右ソフトキーのラベルを設定
	 * @param renderer 
	 * @param labelRight ：ソフトキー(1)(右)ラベル
	 * @param labelLeft ：ソフトキー(2)(左)ラベル
	 */
	static void setLabels(Renderer3D renderer, String labelRight, String labelLeft) {
		// Soft key 0 takes the right label and soft key 1 the left, following the parameter order.
		renderer.setSoftKey(0, labelRight);
		renderer.setSoftKey(1, labelLeft);
	}
	
	/**
	 * Clear label
	 * @param renderer 
	 * @param nSoftkeyId ：Soft key ID
	 */
	static void clearLabel(Renderer3D renderer, int nSoftkeyId) {
		// Clears only the given key; the other key keeps its label.
		renderer.clearSoftKey(nSoftkeyId);
	}
}
