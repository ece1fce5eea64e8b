/*
 * Four-int rectangle with no behaviour: left, top, width, height.
 */
package galvaVel;

final class Rect {
	int left;
	int top;
	int width;
	int height;
}
