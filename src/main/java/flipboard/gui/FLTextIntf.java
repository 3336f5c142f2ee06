/*
 * Lets callers set text on any view implementing it, whatever its class.
 */
package flipboard.gui;

/** A view that shows a text: the app's text views and placeholders. */
public interface FLTextIntf {
    void setText(CharSequence text);
}
