/*
 * Plain data holder: an int count and four strings that start non-null.
 */
package galvaVel;

final class MenuItem {
    int count;

    String title = "";

    String subtitle = "";

    String hint = "";

    String footer = "";
}
