/*
 * Holds one piece of icon text in a public field set at construction.
 */
package im.util;

public class FaceText {
	public String text;

	public FaceText(String iconText) {
		this.text = iconText;
	}
}
